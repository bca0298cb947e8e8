/*
 * A stand-in for a Jenkins server, not Jenkins itself: one Jetty servlet that answers the few
 * requests of the remote API that JenkinsAPI sends, from jobs, a queue and builds held in memory.
 * Start: <port> <user> <token> [job ...] (port 0 = a free one).
 */
package jenkins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class JenkinsStandIn extends HttpServlet {

	private static final byte[] MINIMAL_CONFIG = "<?xml version='1.1' encoding='UTF-8'?>\n<project><disabled>false</disabled></project>\n"
			.getBytes(StandardCharsets.UTF_8);
	private static final int STEPS = 3;
	private static final long STEP_MILLIS = 1000;

	private static class Job {
		byte[] config;
		boolean disabled;
		int nextNumber = 1;
		final List<Build> builds = new ArrayList<>();
	}

	private static class Build {
		final int number;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		String result;

		Build(final int number) {
			this.number = number;
		}

		void log(final String line) {
			log.writeBytes((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	private final String authorization;
	private final String user;
	private final String crumb = UUID.randomUUID().toString().replace("-", "");
	private final Map<String, Job> jobs = new TreeMap<>();
	/** Queue items by id: null while waiting, then the build they became. */
	private final Map<String, Build> queue = new HashMap<>();
	private int nextQueueId = 1;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		final Thread thread = new Thread(r, "jenkins-stand-in-builds");
		thread.setDaemon(true);
		return thread;
	});

	private JenkinsStandIn(final String user, final String token) {
		this.user = user;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts the stand-in on 127.0.0.1.
	 *
	 * @return the running server; {@link #url(Server)} gives its base URL.
	 */
	public static Server start(final int port, final String user, final String token, final String... jobNames) throws Exception {
		final JenkinsStandIn standIn = new JenkinsStandIn(user, token);
		for (final String name : jobNames) {
			standIn.newJob(name, MINIMAL_CONFIG);
		}
		final Server server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		final ServletHolder holder = new ServletHolder(standIn);
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		final ServletContextHandler context = new ServletContextHandler();
		context.addServlet(holder, "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * @return the base URL of a started stand-in, without a trailing slash.
	 */
	public static String url(final Server server) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void main(final String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: <port> <user> <token> [job ...]");
			return;
		}
		final Server server = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Jenkins stand-in serving " + url(server));
		server.join();
	}

	private void newJob(final String name, final byte[] config) {
		final Job job = new Job();
		job.config = config;
		jobs.put(name, job);
	}

	@Override
	protected synchronized void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
		if (!authorization.equals(req.getHeader("Authorization"))) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final boolean post = "POST".equals(req.getMethod());
		final String[] path = req.getPathInfo() == null ? new String[] { "" } : req.getPathInfo().substring(1).split("/");
		switch (path[0]) {
		case "crumbIssuer":
			resp.setContentType("text/plain");
			resp.getWriter().print("Jenkins-Crumb:" + crumb);
			return;
		// Every request under api gets the job-name list, whatever query it carries, whereas
		// Jenkins shapes its reply by query parameters such as tree, xpath and wrapper.
		case "api":
			final StringBuilder list = new StringBuilder("<list>");
			jobs.keySet().forEach(name -> list.append("<name>").append(name).append("</name>"));
			xml(resp, list.append("</list>").toString());
			return;
		case "createItem":
			if (!post || jobs.containsKey(req.getParameter("name"))) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			} else {
				newJob(req.getParameter("name"), req.getInputStream().readAllBytes());
			}
			return;
		case "queue":
			if (path.length < 3 || !queue.containsKey(path[2])) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else if (queue.get(path[2]) == null) {
				xml(resp, "<waitingItem><id>" + path[2] + "</id></waitingItem>");
			} else {
				xml(resp, "<leftItem><executable><number>" + queue.get(path[2]).number + "</number></executable></leftItem>");
			}
			return;
		case "job":
			final Job job = path.length > 1 ? jobs.get(path[1]) : null;
			if (job != null) {
				serveJob(req, resp, post, path, job);
				return;
			}
			break;
		default:
			break;
		}
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private void serveJob(final HttpServletRequest req, final HttpServletResponse resp, final boolean post, final String[] path, final Job job)
			throws IOException, ServletException {
		switch (path.length > 2 ? path[2] : "") {
		case "":
			return;
		case "config.xml":
			if (post) {
				job.config = req.getInputStream().readAllBytes();
			} else {
				resp.setContentType("application/xml");
				resp.getOutputStream().write(job.config);
			}
			return;
		case "disable":
		case "enable":
			// Here this sets only a flag and accepts any method, whereas Jenkins requires a POST
			// and also records the disabled state in the job's config.xml.
			job.disabled = path[2].equals("disable");
			return;
		case "doRename":
			if (jobs.containsKey(req.getParameter("newName"))) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			} else {
				jobs.put(req.getParameter("newName"), jobs.remove(path[1]));
			}
			return;
		case "doDelete":
			// Deleting and renaming accept any method here, whereas Jenkins requires a POST for
			// doDelete and doRename.
			jobs.remove(path[1]);
			return;
		case "build":
		case "buildWithParameters":
			if (job.disabled) {
				resp.sendError(HttpServletResponse.SC_CONFLICT);
			} else {
				final String id = Integer.toString(nextQueueId++);
				queue.put(id, null);
				final List<String> parameters = new ArrayList<>();
				if (path[2].equals("buildWithParameters")) {
					for (final Part part : req.getParts()) {
						parameters.add(part.getName() + "=" + (part.getSubmittedFileName() == null
								? new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
								: part.getSubmittedFileName() + " (" + part.getSize() + " bytes)"));
					}
				}
				timer.schedule(() -> leaveQueue(id, job, parameters), STEP_MILLIS, TimeUnit.MILLISECONDS);
				resp.setStatus(HttpServletResponse.SC_CREATED);
				resp.setHeader("Location", "http://" + req.getServerName() + ":" + req.getServerPort() + "/queue/item/" + id + "/");
			}
			return;
		case "api":
			final StringBuilder builds = new StringBuilder("<freeStyleProject>");
			job.builds.forEach(build -> builds.append("<build><number>").append(build.number).append("</number></build>"));
			xml(resp, builds.append("</freeStyleProject>").toString());
			return;
		default:
			final Build build = job.builds.stream().filter(b -> path[2].equals(Integer.toString(b.number))).findFirst().orElse(null);
			if (build != null && path.length > 3) {
				serveBuild(req, resp, post, path[3], build);
				return;
			}
		}
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private void serveBuild(final HttpServletRequest req, final HttpServletResponse resp, final boolean post, final String action, final Build build)
			throws IOException {
		if (action.equals("api")) {
			xml(resp, "<freeStyleBuild><building>" + (build.result == null) + "</building><number>" + build.number + "</number>"
					+ (build.result == null ? "" : "<result>" + build.result + "</result>") + "</freeStyleBuild>");
		} else if (action.equals("stop") && post) {
			finish(build, "ABORTED");
		} else if (action.equals("logText")) {
			final byte[] log = build.log.toByteArray();
			final int start = Math.min(Math.max(Integer.parseInt(req.getParameter("start") == null ? "0" : req.getParameter("start")), 0), log.length);
			resp.setContentType("text/plain;charset=UTF-8");
			resp.setHeader("X-Text-Size", Integer.toString(log.length));
			if (build.result == null) {
				resp.setHeader("X-More-Data", "true");
			}
			resp.getOutputStream().write(log, start, log.length - start);
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Turns a queue item into the job's next build, and has the build write its log step by step.
	 */
	private synchronized void leaveQueue(final String id, final Job job, final List<String> parameters) {
		final Build build = new Build(job.nextNumber++);
		job.builds.add(0, build);
		queue.put(id, build);
		build.log("Started by user " + user);
		parameters.forEach(build::log);
		for (int step = 1; step <= STEPS; step++) {
			final int current = step;
			timer.schedule(() -> step(build, current), current * STEP_MILLIS, TimeUnit.MILLISECONDS);
		}
	}

	private synchronized void step(final Build build, final int step) {
		if (build.result == null) {
			build.log("Step " + step + " of " + STEPS + " done");
			if (step == STEPS) {
				finish(build, "SUCCESS");
			}
		}
	}

	private void finish(final Build build, final String result) {
		if (build.result == null) {
			build.result = result;
			build.log("Finished: " + result);
		}
	}

	private static void xml(final HttpServletResponse resp, final String body) throws IOException {
		resp.setContentType("application/xml;charset=UTF-8");
		resp.getWriter().print(body);
	}
}

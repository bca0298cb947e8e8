/*
 * Wraps the Jenkins remote HTTP API for a command-line tool. The constructor reads the server URL,
 * user name and API token from system properties and fetches a crumb once. Every later request is
 * authenticated with Basic auth and, through newHttpURLConnection or get, with that crumb.
 * Starting a job is the one exception: it posts a multipart form through the Apache HttpClient. A
 * typical run chains startJob, which returns the queue Location, into getBuildNumber, which turns
 * it into a build number, and then into monitorJob, which streams that build's console. The other
 * public methods list, create, reconfigure, rename, enable, disable, stop and delete jobs.
 */
package com.bravetor.tool.jenkinscli;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JenkinsAPI {

	/**
	 * Pause before each console fetch in monitorJob, and also the base unit of the LogThread
	 * period: 1000 ms times the default interval of 15 gives a message every 15000 ms.
	 */
	private static final int MONITOR_REFRESH_RATE = 1000; // ms
	/**
	 * Pause between queue polls in getBuildNumber when the item has no build number yet.
	 */
	private static final int GET_BUILD_NUMBER_RETRY_RATE = 500; // ms

	/**
	 * Charset used for the Basic auth bytes, for reading the crumb line and for URL-encoding job
	 * names.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Set by initialize from the jenkins.url, user.name and user.token system properties; every
	 * request path is appended to jenkinsUrl as is, so paths start with '/'.
	 */
	private String jenkinsUrl;
	private String user;
	private String token;

	/**
	 * Single "field:value" line read in initialize and split on ':' into a header name and value
	 * for each request; it stays null if initialize returned early because an option was missing.
	 */
	private String crumb;

	/**
	 * Used only by httpPostWithParameter; the other requests go through HttpURLConnection.
	 */
	private final CloseableHttpClient client;

	/**
	 * Constructor.
	 */
	public JenkinsAPI() {
		// initialize makes a network call, so any failure, such as an unreachable server or a
		// rejected token, surfaces here as a RuntimeException.
		this.client = HttpClients.createDefault();
		try {
			initialize();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public JenkinsAPI(final CloseableHttpClient client) {
		this.client = client;
		try {
			initialize();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Pads the pattern because String.matches must match the whole name: "build" becomes
	 * ".*build.*", "^rel" becomes "^rel.*" and "api$" becomes ".*api$", so a plain word acts as a
	 * contains search.
	 */
	public String[] getAllJobs(String text) {

		// if the regex doesn't start with any special regex char, add '.*' to it.
		if (!text.startsWith("^") && !text.startsWith(".*")) {
			text = ".*" + text;
		}
		// if the regex doesn't end with any special regex char, add '.*' to it.
		if (!text.endsWith("$") && !text.endsWith(".*")) {
			text = text + ".*";
		}
		System.out.println("Select jobs using regular expression: '" + text + "'");

		// The server evaluates the xpath and returns every top-level job name wrapped in one list
		// element, so only the name elements need reading here.
		try (InputStream is = get("/api/xml?xpath=/hudson/job/name&wrapper=list");) {
			// parse the XML.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entity is resolved.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xml = builder.parse(is);
			Element root = xml.getDocumentElement();
			// Get all jobNames.
			NodeList jobNamesList = root.getElementsByTagName("name");
			int nbJobs = jobNamesList.getLength();
			// store all jobNames in a vector if they match the regex.
			final ArrayList<String> resultVect = new ArrayList<>();
			for (int i = 0; i < nbJobs; i++) {
				final String jobName = jobNamesList.item(i).getTextContent();
				if (jobName.matches(text)) {
					resultVect.add(jobName);
				}
			}
			// return the result vector into an array.
			return resultVect.toArray(new String[resultVect.size()]);
		} catch (Throwable e) {
			// Network errors, XML parse errors and an invalid pattern all end up wrapped here.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A job counts as existing when its page opens without error; a 404 makes getInputStream
	 * throw, get wraps that, and any throwable yields false.
	 */
	public boolean jobExists(String jobName) {
		try (InputStream is = get("/job/" + toURLEncode(jobName))) {
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Returns the Location header of the start request, which getBuildNumber expects as a queue
	 * item URL, or null when the job is missing or the server gave no Location.
	 */
	public String startJob(String jobName, List<Parameter> parameters) {
		if (jobExists(jobName)) {
			info("Starting job '" + jobName + "' ...");

			final String location = httpPostWithParameter("/job/" + toURLEncode(jobName), parameters);

			if (location != null) {
				info("Job '" + jobName + "' started.");
			} else {
				error("Job '" + jobName + "' not started (check parameters).");
			}

			return location;
		} else {
			error("Job '" + jobName + "'does not exist.");
		}
		return null;
	}

	/**
	 * A null or empty parameter list selects /build; otherwise /buildWithParameters gets a
	 * multipart body. Errors are printed and give null, which startJob reports as not started.
	 */
	private String httpPostWithParameter(String path, List<Parameter> parameters) {
		String location = null;
		try {
			HttpPost request = null;

			// Jobs with parameters go to /buildWithParameters as a multipart form; with no
			// parameters the POST goes to /build.
			if (parameters != null && !parameters.isEmpty()) {
				request = new HttpPost(new URI(this.jenkinsUrl + path + "/buildWithParameters"));

				// Create the multipart form entity builder
				final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

				// Use the legacy multipart mode.
				builder.setMode(HttpMultipartMode.LEGACY);

				// Add parameters.
				for (Parameter parameter : parameters) {
					// A file parameter whose file does not exist is left out of the form, as is
					// any Parameter subtype other than these two.
					if (parameter instanceof FileParameter && ((FileParameter)parameter).getFile().exists()) {
						builder.addBinaryBody(parameter.getName(), ((FileParameter)parameter).getFile());
					} else if (parameter instanceof StringParameter) {
						builder.addTextBody(parameter.getName(), ((StringParameter)parameter).getString());
					}
				}

				// Build the entity.
				final HttpEntity entity = builder.build();

				request.setEntity(entity);
			} else {
				request = new HttpPost(new URI(this.jenkinsUrl + path + "/build"));
			}

			// The Authorization header is set by hand on the request, using the same encoding as
			// newHttpURLConnection.
			final String authStr = this.user + ":" + this.token;
			final String encoding = Base64.getEncoder().encodeToString(authStr.getBytes(ENCODING));
			final String authHeader = "Basic " + encoding;

			request.setHeader("Authorization", authHeader);

			// Prints a progress message periodically while a possibly long upload runs; the
			// finally block sets the stop flag even when execute throws.
			final LogThread logThread = new LogThread("Uploading application file...");
			logThread.start();
			try (final CloseableHttpResponse response = client.execute(request)) {
				final Header headerLocation = response.getHeader("Location");
				if (headerLocation != null) {
					location = headerLocation.getValue();
				}
			} finally {
				// Stop log.
				logThread.stopLog();
			}
		} catch (Exception e) {
			// Any failure, including a bad URI, is printed, and location stays null.
			e.printStackTrace();
		}

		return location;
	}

	/**
	 * Retrieves the latest log of a given job (until its is finished or aborted).
	 *
	 * @param jobName
	 *            the job name.
	 * @param buildNumber
	 *            the build number.
	 */
	public void monitorJob(String jobName, int buildNumber) {
		// Initial start offset.
		int start = 0;
		// True if more data must be fetched, false otherwise.
		boolean moreData = true;

		// Each pass fetches the console text from offset start onward, prints it, and then moves
		// start forward.
		while (moreData) {
			try {
				// Sleeping first also delays the very first fetch, giving a freshly started build
				// time to create its log.
				Thread.sleep(MONITOR_REFRESH_RATE);

				final HttpURLConnection connection = newHttpURLConnectionGET(
						"/job/" + toURLEncode(jobName) + "/" + buildNumber + "/logText/progressiveText?start=" + start);

				try (InputStream is = connection.getInputStream()) {
					final BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line;
					while ((line = br.readLine()) != null) {
						System.out.println(line);
					}
				} catch (final FileNotFoundException e) {
					// FileNotFoundExpection if 404 error.
					// => log has not started yet on server side.
					// => print it and try again.
					e.printStackTrace();
					// start and moreData are untouched, so the same offset is requested again on
					// the next pass.
					continue;
				} catch (final IOException e) {
					// Do nothing.
				}

				// Get the start offset for next fetch.
				start = connection.getHeaderFieldInt("X-Text-Size", -1);
				// If 'X-More-Data' did not return null, there is still data
				// to fetch. Otherwise it is the end of the log.
				moreData = connection.getHeaderField("X-More-Data") != null;
			} catch (InterruptedException | IOException e) {
				// An interrupted sleep or a failed connection is printed, and the loop retries
				// with unchanged state.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets the related build number of a job for a queue item location.
	 *
	 * @param location
	 *            the queue item location (returned at launch).
	 * @return the build number or -1 if not found.
	 */
	public int getBuildNumber(String location) {
		final String[] urlStrings = location.split("/");
		final StringBuilder query = new StringBuilder("/queue/item/");

		if (urlStrings.length < 6) {
			error("Could not get build number");
			return -1;
		}

		query.append(urlStrings[urlStrings.length - 1]);
		query.append("/api/xml");

		Node node = null;
		// Polls every GET_BUILD_NUMBER_RETRY_RATE ms, failed requests included, until the queue item
		// reports a build number; there is no retry limit, so an item that never leaves the queue, or
		// a request that keeps failing, keeps this loop running.
		while (node == null) {
			try {
				final HttpURLConnection connection = newHttpURLConnectionGET(query.toString());

				try (InputStream is = connection.getInputStream();) {
					final Document xml = getXmlDocument(is);
					// item(0) is null while the response has no number element, and a failed parse
					// makes getXmlDocument return null; the resulting exception is printed, and
					// both cases leave node null and keep the loop going.
					node = xml.getElementsByTagName("number").item(0);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				if (node == null) {
					Thread.sleep(GET_BUILD_NUMBER_RETRY_RATE);
				}
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Parses the text of the first number element found in the queue item XML.
		return Integer.parseInt(node.getTextContent());
	}

	/**
	 * Gets a W3C XML document from an {@link InputStream}.
	 *
	 * @param is
	 *            the input stream.
	 * @return the XML document or null if an error occurred.
	 */
	protected Document getXmlDocument(final InputStream is) {
		// Returns null on any parse or configuration error; callers then fail on
		// getElementsByTagName and catch the NullPointerException in their own handlers.
		Document xml = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entity is resolved.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			xml = builder.parse(is);
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * Gets the list of the running build numbers of a job.
	 *
	 * @param jobName
	 *            the job name.
	 * @return the build number list.
	 */
	public List<Integer> getRunningBuildNumbers(String jobName) {
		// Reads up to 100 number elements in document order and stops at the first build that is
		// not running, so only the leading run is collected. With 12 and 11 building and 10
		// finished, the result is [12, 11]. Running out of elements throws on item(i), and the
		// catch keeps what was collected.
		final List<Integer> buildNumbers = new ArrayList<>();

		final StringBuilder query = new StringBuilder("/job/");
		query.append(toURLEncode(jobName));
		query.append("/api/xml");
		try {
			final HttpURLConnection connection = newHttpURLConnectionGET(query.toString());

			try (InputStream is = connection.getInputStream();) {
				final Document xml = getXmlDocument(is);

				for (int i = 0; i < 100; i++) {
					final int number = Integer.parseInt(xml.getElementsByTagName("number").item(i).getTextContent());
					if (isBuildRunning(jobName, number)) {
						buildNumbers.add(number);
					} else {
						break;
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buildNumbers;
	}

	/**
	 * Checks if a build is running.
	 *
	 * @param jobName
	 *            the job name.
	 * @param buildNumber
	 *            the build number.
	 * @return true if is building, false otherwise.
	 */
	private boolean isBuildRunning(String jobName, int buildNumber) {
		// Reads the first building element of the build XML; any request or parse failure counts
		// as not running, which also ends the scan in getRunningBuildNumbers.
		final StringBuilder query = new StringBuilder("/job/");
		query.append(toURLEncode(jobName));
		query.append("/");
		query.append(buildNumber);
		query.append("/api/xml");

		try {
			final HttpURLConnection connection = newHttpURLConnectionGET(query.toString());

			try (InputStream is = connection.getInputStream();) {
				final Document xml = getXmlDocument(is);
				if (xml.getElementsByTagName("building").item(0).getTextContent().equals("true")) {
					return true;
				} else {
					return false;
				}
			} catch (final Exception e) {
				e.printStackTrace();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * post throws on an error status, so one failed stop aborts the loop before the summary line
	 * is printed.
	 */
	public void stopRunningBuild(String jobName) {
		final List<Integer> buildNumbers = getRunningBuildNumbers(jobName);

		int numberStopped = 0;

		for (final Integer number : buildNumbers) {
			post("/job/" + toURLEncode(jobName) + "/" + number + "/stop");
			info("Job '" + jobName + "' build " + number + " successfully stopped");
			numberStopped++;
		}

		info("Job '" + jobName + "' : " + numberStopped + " builds stopped");
	}

	/**
	 * Each of these actions prints success only after post has returned, and post throws on any
	 * status of 400 or above.
	 */
	public void deleteJob(String jobName) {
		post("/job/" + toURLEncode(jobName) + "/doDelete");
		info("Job '" + jobName + "' successfully deleted");
	}

	public void enableJob(String jobName) {
		post("/job/" + toURLEncode(jobName) + "/enable");
		info("Job '" + jobName + "' successfully enabled");
	}

	public void disableJob(String jobName) {
		post("/job/" + toURLEncode(jobName) + "/disable");
		info("Job '" + jobName + "' successfully disabled");
	}

	public void renameJob(String jobName, String jobNewName) {
		// The new name travels as an encoded query parameter on the rename request.
		post("/job/" + toURLEncode(jobName) + "/doRename?newName=" + toURLEncode(jobNewName));
		info("Job '" + jobName + "' successfully renamed to " + jobNewName);
	}

	/**
	 * Copies the response body in 4096-byte chunks until read returns -1 and returns the raw bytes
	 * without decoding; an error status makes getInputStream throw, and that IOException is
	 * wrapped.
	 */
	public byte[] getJobConfigXML(String jobName) {
		try {
			final HttpURLConnection connection = newHttpURLConnectionGET("/job/" + toURLEncode(jobName) + "/config.xml");
			final InputStream is = connection.getInputStream();
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] bytes = new byte[4096];
			while (true) {
				int nbRead = is.read(bytes);
				if (nbRead == -1) {
					break;
				} else {
					bos.write(bytes, 0, nbRead);
				}
			}
			connection.disconnect();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The POST body replaces the job's config.xml; only status 200 counts as success.
	 */
	public void storeJobConfigXML(String jobName, byte[] configXML) {
		try {
			final HttpURLConnection connection = newHttpURLConnectionPOST("/job/" + toURLEncode(jobName) + "/config.xml");
			connection.addRequestProperty("Content-Type", "application/xml");
			final OutputStream stream = connection.getOutputStream();
			stream.write(configXML);
			stream.flush();
			final int response = connection.getResponseCode();
			connection.disconnect();
			if (response != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Job '" + jobName + "' configuration not updated (HTTP " + response + ")");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		info("Job '" + jobName + "' configuration successfully updated");
	}

	/**
	 * Creates the job from the given config bytes through createItem; any status other than 200
	 * raises the exception.
	 */
	public void newJob(String jobName, byte[] configXML) {
		try {
			final HttpURLConnection connection = newHttpURLConnectionPOST("/createItem?name=" + toURLEncode(jobName));
			connection.addRequestProperty("Content-Type", "application/xml");
			final OutputStream stream = connection.getOutputStream();
			stream.write(configXML);
			stream.flush();
			final int response = connection.getResponseCode();

			if (response != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Job '" + jobName + "' already exists");
			}
			connection.disconnect();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		info("Job '" + jobName + "' successfully created");
	}

	/**
	 * A missing option makes getOption print an error, and the method returns without a crumb, so
	 * later request builders that split the crumb cannot be used.
	 */
	private void initialize() throws IOException {
		this.jenkinsUrl = getOption("jenkins.url");
		this.user = getOption("user.name");
		this.token = getOption("user.token");

		if (this.user == null || this.token == null || this.jenkinsUrl == null) {
			// Error messaged already displayed.
			return;
		}

		// This is a static switch: it stops redirects being followed for every HttpURLConnection
		// created afterwards in the JVM, not just this client's.
		HttpURLConnection.setFollowRedirects(false);

		// The xpath concat makes the server answer with a single plain-text line "field:value"
		// instead of XML, which readLine then takes whole.
		final URL url = new URL(this.jenkinsUrl + "/crumbIssuer/api/xml?xpath=concat(//crumbRequestField,\":\",//crumb)");

		final String authStr = this.user + ":" + this.token;
		final String encoding = Base64.getEncoder().encodeToString(authStr.getBytes(ENCODING));

		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setDoOutput(true);

		connection.setRequestProperty("Authorization", "Basic " + encoding);

		InputStream content = connection.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(content, ENCODING));
		this.crumb = in.readLine();

		connection.disconnect();

		info("Jenkins '" + this.jenkinsUrl + "' successfully connected with user '" + this.user + "'");
	}

	/**
	 * With no default, a missing property prints an error and returns null.
	 */
	private String getOption(String key) {
		return getOption(key, null);
	}

	private String getOption(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			if (defaultValue != null) {
				info("Option '" + key + "' set to default value '" + defaultValue + "'");
				return defaultValue;
			} else {
				error("Option '" + key + "' not set");
			}
		}

		return value;
	}

	/**
	 * getResponseCode sends the bodiless POST. The status is returned, but callers only rely on
	 * the exception raised for 400 and above.
	 */
	private int post(String path) {
		int response = -1;
		try {
			final HttpURLConnection connection = newHttpURLConnectionPOST(path);
			response = connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// An error status means Jenkins refused the action and nothing was done.
		if (response >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new RuntimeException("POST '" + path + "' failed (HTTP " + response + ")");
		}
		return response;
	}

	private HttpURLConnection newHttpURLConnectionPOST(String path) throws IOException {
		return newHttpURLConnection(path, "POST");
	}

	private HttpURLConnection newHttpURLConnectionGET(String path) throws IOException {
		return newHttpURLConnection(path, "GET");
	}

	/**
	 * The request is not sent until a caller calls getInputStream, getOutputStream or
	 * getResponseCode. setDoOutput allows storeJobConfigXML and newJob to write a body.
	 */
	protected HttpURLConnection newHttpURLConnection(String path, String action) throws IOException {
		final URL url = new URL(this.jenkinsUrl + path);

		final String authStr = this.user + ":" + this.token;
		final String encoding = Base64.getEncoder().encodeToString(authStr.getBytes(ENCODING));

		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(action);
		connection.setDoOutput(true);

		connection.addRequestProperty("Authorization", "Basic " + encoding);

		// The part before the first ':' is the header name and the next part is its value.
		final String[] crumbField = this.crumb.split(":");
		connection.addRequestProperty(crumbField[0], crumbField[1]);

		return connection;
	}

	/**
	 * Builds the same GET as newHttpURLConnectionGET but returns the body stream directly and
	 * wraps IOException; the caller must close the stream.
	 */
	private InputStream get(String path) {
		try {
			final URL url = new URL(this.jenkinsUrl + path);

			final String authStr = this.user + ":" + this.token;
			final String encoding = Base64.getEncoder().encodeToString(authStr.getBytes(ENCODING));

			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);

			connection.addRequestProperty("Authorization", "Basic " + encoding);

			final String[] crumbField = this.crumb.split(":");
			connection.addRequestProperty(crumbField[0], crumbField[1]);

			return connection.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void error(String message) {
		System.out.println("[ERROR] " + message);
	}

	private void info(String message) {
		System.out.println("[INFO] " + message);
	}

	private void warn(String message) {
		System.out.println("[INFO] " + message);
	}

	/**
	 * URLEncoder applies form encoding, where a space becomes '+'. Swapping that for %20 fits URL
	 * paths: "my job" becomes "my+job" and then "my%20job". A literal '+' is already encoded as
	 * %2B, so the swap leaves it alone.
	 */
	private static String toURLEncode(String str) {
		try {
			return URLEncoder.encode(str, ENCODING).replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this branch marks an impossible
			// state.
			throw new AssertionError(e);
		}
	}

	/*
	 * Inner classes.
	 */

	public abstract static class Parameter {
		String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class StringParameter extends Parameter {
		String string;

		public String getString() {
			return string;
		}

		public void setString(String string) {
			this.string = string;
		}
	}

	public static class FileParameter extends Parameter {

		File file;

		public File getFile() {
			return file;
		}

		/**
		 * Stores the path as a File; whether it exists is checked only when the start request is
		 * built.
		 */
		public void setFile(String file) {
			this.file = new File(file);
		}
	}

	/**
	 * Inner (non-static) class so it can call the outer info; one instance serves a single request
	 * and is stopped through stopLog.
	 */
	public class LogThread extends Thread {

		private final String log;

		/**
		 * Written by stopLog from another thread, hence volatile.
		 */
		private volatile boolean stop;

		private int interval;

		public LogThread(final String log) {
			this.log = log;
			this.stop = false;
			this.interval = 15;
		}

		@Override
		public void run() {
			while (!stop) {
				try {
					// The period is MONITOR_REFRESH_RATE times interval, so 1000 × 15 = 15000 ms
					// by default; setInterval changes the multiplier.
					sleep(MONITOR_REFRESH_RATE * interval);
				} catch (InterruptedException e) {
					// An interrupt does not end the loop; only the stop flag does.
					e.printStackTrace();
				}

				info(this.log);
			}
		}

		public void setInterval(int interval) {
			this.interval = interval;
		}

		public void stopLog() {
			stop = true;
		}
	}

}

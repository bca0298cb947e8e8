package com.bravetor.tool.jenkinscli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.bravetor.tool.jenkinscli.JenkinsAPI.FileParameter;
import com.bravetor.tool.jenkinscli.JenkinsAPI.StringParameter;

import jenkins.JenkinsStandIn;

/**
 * The jobs of JenkinsAPI against the Jenkins stand-in, started on a free loopback port for each test.
 */
public class JenkinsAPITest {

	private Server server;
	private JenkinsAPI jenkins;

	@BeforeEach
	void connect() throws Exception {
		// beta-alpha contains the word alpha, and the filter and rename tests rely on that, while
		// my app has a space in its name.
		server = JenkinsStandIn.start(0, "admin", "secret", "alpha", "beta-alpha", "my app");
		System.setProperty("jenkins.url", JenkinsStandIn.url(server));
		System.setProperty("user.name", "admin");
		System.setProperty("user.token", "secret");
		// Created only after the properties are set, since the constructor already uses them, as
		// connectionWithWrongTokenFails shows.
		jenkins = new JenkinsAPI();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	/**
	 * Runs code with System.out captured, as JenkinsAPI prints the build logs there.
	 *
	 * @return what the code printed.
	 */
	public static String output(final Runnable code) {
		final PrintStream out = System.out;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush keeps the capture complete, and restoring System.out in finally puts the real
		// stream back even when the code throws.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			code.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	void connectionWithWrongTokenFails() {
		System.setProperty("user.token", "wrong");
		assertThrows(RuntimeException.class, JenkinsAPI::new);
	}

	@Test
	void getAllJobsWrapsABareWordButNotAnchors() {
		assertArrayEquals(new String[] { "alpha", "beta-alpha" }, jenkins.getAllJobs("alpha"));
		assertArrayEquals(new String[] { "alpha" }, jenkins.getAllJobs("^alpha$"));
	}

	@Test
	void missingJobDoesNotExistAndDoesNotStart() {
		assertFalse(jenkins.jobExists("gamma"));
		assertNull(jenkins.startJob("gamma", null));
	}

	@Test
	void newJobKeepsItsConfigAndRefusesATakenName() {
		final byte[] config = "<project><description>new</description></project>".getBytes(StandardCharsets.UTF_8);
		jenkins.newJob("gamma", config);
		assertTrue(jenkins.jobExists("gamma"));
		assertArrayEquals(config, jenkins.getJobConfigXML("gamma"));

		final byte[] stored = "<project><description>stored</description></project>".getBytes(StandardCharsets.UTF_8);
		jenkins.storeJobConfigXML("gamma", stored);
		assertArrayEquals(stored, jenkins.getJobConfigXML("gamma"));
		assertThrows(RuntimeException.class, () -> jenkins.storeJobConfigXML("delta", stored));

		assertThrows(RuntimeException.class, () -> jenkins.newJob("gamma", config));
	}

	@Test
	void renameAndDeleteJob() {
		// A taken new name gets 400, and alpha must still be there for the next rename.
		assertThrows(RuntimeException.class, () -> jenkins.renameJob("alpha", "beta-alpha"));
		jenkins.renameJob("alpha", "gamma");
		assertFalse(jenkins.jobExists("alpha"));
		assertTrue(jenkins.jobExists("gamma"));

		jenkins.deleteJob("gamma");
		assertFalse(jenkins.jobExists("gamma"));
	}

	@Test
	void disabledJobStartsAgainOnceEnabled() {
		jenkins.disableJob("alpha");
		assertNull(jenkins.startJob("alpha", null));
		jenkins.enableJob("alpha");
		assertNotNull(jenkins.startJob("alpha", null));
	}

	@Test
	void startedBuildIsFollowedToItsEndWithItsParameters() {
		final StringParameter version = new StringParameter();
		version.setName("VERSION");
		version.setString("1.2.3");
		final FileParameter file = new FileParameter();
		file.setName("PACKAGE");
		file.setFile("examples/parameter.txt");

		final int buildNumber = jenkins.getBuildNumber(jenkins.startJob("alpha", List.of(version, file)));
		assertEquals(1, buildNumber);
		final String log = output(() -> jenkins.monitorJob("alpha", buildNumber));
		assertTrue(log.contains("VERSION=1.2.3\n"), log);
		assertTrue(log.contains("PACKAGE=parameter.txt ("), log);
		// monitorJob returns only after the build has finished, about three seconds after the
		// build left the queue.
		assertTrue(log.endsWith("Finished: SUCCESS\n"), log);
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void buildNumberIsPolledCalmlyUntilTheQueueItemUnderAContextPathExists() {
		final AtomicInteger requests = new AtomicInteger();
		final JenkinsAPI counting = new JenkinsAPI() {
			@Override
			protected HttpURLConnection newHttpURLConnection(final String path, final String action) throws IOException {
				requests.incrementAndGet();
				return super.newHttpURLConnection(path, action);
			}
		};
		// Queue item 1 exists only after this delayed start, so getBuildNumber first gets 404 and
		// must keep polling.
		CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> jenkins.startJob("alpha", null));
		// The location of the first queue item as a Jenkins served under /jenkins gives it.
		assertEquals(1, counting.getBuildNumber(JenkinsStandIn.url(server) + "/jenkins/queue/item/1/"));
		assertTrue(requests.get() < 10, requests + " requests");
	}

	@Test
	void logThatHasNotStartedYetIsWaitedFor() {
		CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> jenkins.startJob("alpha", null));
		// Build 1 appears about 2.5 seconds later (1.5 to queue, then 1 to leave the queue), so
		// monitorJob must wait instead of failing on the missing build.
		final String log = output(() -> jenkins.monitorJob("alpha", 1));
		assertTrue(log.contains("Started by user admin\n"), log);
		assertTrue(log.endsWith("Finished: SUCCESS\n"), log);
	}

	@Test
	void runningBuildOfAJobWithASpaceAndNoParametersIsStopped() {
		final int buildNumber = jenkins.getBuildNumber(jenkins.startJob("my app", null));
		assertEquals(List.of(buildNumber), jenkins.getRunningBuildNumbers("my app"));

		jenkins.stopRunningBuild("my app");
		assertEquals(List.of(), jenkins.getRunningBuildNumbers("my app"));
		assertTrue(output(() -> jenkins.monitorJob("my app", buildNumber)).endsWith("Finished: ABORTED\n"));
	}
}

package com.bravetor.tool.jenkinscli.ant;

import static com.bravetor.tool.jenkinscli.JenkinsAPITest.output;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jenkins.JenkinsStandIn;

/**
 * Runs examples/build.xml in Ant, in-process, against the Jenkins stand-in on a free loopback port.
 */
class StartJobTaskTest {

	private Server server;

	@BeforeEach
	void startJenkins() throws Exception {
		server = JenkinsStandIn.start(0, "ant", "secret", "deploy");
	}

	@AfterEach
	void stopJenkins() throws Exception {
		server.stop();
	}

	private String runExample(final String job, final String monitor) {
		final Project project = new Project();
		// init loads Ant's default task definitions, which the build file needs before it is
		// parsed.
		project.init();
		final File buildFile = new File("examples/build.xml").getAbsoluteFile();
		// Set as Ant's launcher sets it.
		project.setUserProperty("ant.file", buildFile.getPath());
		project.setUserProperty("url", JenkinsStandIn.url(server));
		project.setUserProperty("user", "ant");
		project.setUserProperty("token", "secret");
		project.setUserProperty("job", job);
		// Set as user properties, so the build file cannot override them.
		project.setUserProperty("monitor", monitor);
		ProjectHelper.configureProject(project, buildFile);
		return output(() -> project.executeTarget(project.getDefaultTarget()));
	}

	@Test
	void startsJobWithNestedParametersAndFollowsItsBuild() {
		final String log = runExample("deploy", "true");
		assertTrue(log.contains("Job 'deploy' started."), log);
		assertTrue(log.contains("VERSION=1.2.3\n"), log);
		assertTrue(log.contains("PACKAGE=parameter.txt ("), log);
		assertTrue(log.endsWith("Finished: SUCCESS\n"), log);
	}

	@Test
	void startsWithoutFollowingWhenMonitorIsOffAndNothingForAMissingJob() {
		final String unmonitored = runExample("deploy", "false");
		assertTrue(unmonitored.contains("Job 'deploy' started."), unmonitored);
		// Without monitoring, the first line of the build log never reaches the output.
		assertFalse(unmonitored.contains("Started by user"), unmonitored);

		final String missing = runExample("absent", "true");
		assertTrue(missing.contains("does not exist"), missing);
		assertFalse(missing.contains("started."), missing);
	}
}

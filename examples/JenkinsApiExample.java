/*
 * Runs the JenkinsAPI calls in an order where each call needs the job that the earlier calls left
 * behind: a config round trip, disable and enable, a rename and back, a parameterized build
 * followed to its end, and a second build stopped while it runs. Only some results are printed,
 * and the rest are called for their effect.
 */
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.bravetor.tool.jenkinscli.JenkinsAPI;
import com.bravetor.tool.jenkinscli.JenkinsAPI.FileParameter;
import com.bravetor.tool.jenkinscli.JenkinsAPI.StringParameter;

/**
 * Walks the calls of JenkinsAPI on one job that it creates and deletes again. Connection settings
 * come from the system properties jenkins.url, user.name and user.token.
 */
public class JenkinsApiExample {

	public static void main(final String[] args) {
		final String jobName = "example job";
		final JenkinsAPI jenkins = new JenkinsAPI();

		jenkins.newJob(jobName, "<project><description>example</description></project>".getBytes(StandardCharsets.UTF_8));
		System.out.println("getAllJobs(\"example\"): " + Arrays.toString(jenkins.getAllJobs("example")));
		System.out.println("jobExists: " + jenkins.jobExists(jobName));

		final byte[] config = jenkins.getJobConfigXML(jobName);
		System.out.println("getJobConfigXML: " + new String(config, StandardCharsets.UTF_8));
		// Writes back the config it just read, so the job ends up unchanged.
		jenkins.storeJobConfigXML(jobName, config);
		jenkins.disableJob(jobName);
		jenkins.enableJob(jobName);
		jenkins.renameJob(jobName, jobName + " renamed");
		// Renamed back, because every later call still uses jobName.
		jenkins.renameJob(jobName + " renamed", jobName);

		final StringParameter version = new StringParameter();
		version.setName("VERSION");
		version.setString("1.2.3");
		final FileParameter file = new FileParameter();
		file.setName("PACKAGE");
		file.setFile("examples/parameter.txt");
		final String location = jenkins.startJob(jobName, List.of(version, file));
		final int buildNumber = jenkins.getBuildNumber(location);
		System.out.println("getBuildNumber(" + location + "): " + buildNumber);
		jenkins.monitorJob(jobName, buildNumber);

		// The number itself is dropped, but getBuildNumber returns only once the queued build
		// exists, so the running list below can include that build.
		jenkins.getBuildNumber(jenkins.startJob(jobName, null));
		System.out.println("getRunningBuildNumbers: " + jenkins.getRunningBuildNumbers(jobName));
		jenkins.stopRunningBuild(jobName);

		jenkins.deleteJob(jobName);
	}
}

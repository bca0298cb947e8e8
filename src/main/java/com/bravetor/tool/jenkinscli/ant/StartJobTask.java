/*
 * Ant task that starts a Jenkins job and, if asked, follows its build. Ant fills the attributes
 * through the setters and adds nested parameters through the create methods, which append to one
 * shared list. execute then passes the settings to JenkinsAPI, starts the job with that list, and
 * may go on to watch the build.
 */
package com.bravetor.tool.jenkinscli.ant;

import com.bravetor.tool.jenkinscli.JenkinsAPI;
import com.bravetor.tool.jenkinscli.JenkinsAPI.FileParameter;
import com.bravetor.tool.jenkinscli.JenkinsAPI.Parameter;
import com.bravetor.tool.jenkinscli.JenkinsAPI.StringParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.tools.ant.Task;

public class StartJobTask extends Task {
	String userName;
	String userToken;
	String jenkinsUrl;
	String jobName;
	/**
	 * Monitoring is on by default, so the task waits for the build unless monitor is set to false.
	 */
	boolean monitor = true;
	List<Parameter> parameters = new ArrayList<>();

	/**
	 * The object is added to the list before Ant fills it in, so parameters keep the order they
	 * appear in the build file.
	 */
	public StringParameter createStringParameter() {
		StringParameter parameter = new StringParameter();
		parameters.add(parameter);
		return parameter;
	}

	public FileParameter createFileParameter() {
		FileParameter parameter = new FileParameter();
		parameters.add(parameter);
		return parameter;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setJenkinsUrl(String jenkinsUrl) {
		this.jenkinsUrl = jenkinsUrl;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setMonitor(boolean monitor) {
		this.monitor = monitor;
	}

	@Override
	public void execute() {
		// The API reads its connection settings from these system properties
		System.setProperty("user.name", userName);
		// System.setProperty throws NullPointerException for a null value, so userName, userToken
		// and jenkinsUrl must all be set.
		System.setProperty("user.token", userToken);
		System.setProperty("jenkins.url", jenkinsUrl);

		// try-with-resources closes the client only after monitoring ends, so every API call must
		// finish inside this block.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			JenkinsAPI jenkinsAPI = new JenkinsAPI(httpClient);
			String jobQueueItemLocation = jenkinsAPI.startJob(jobName, parameters);
			// A null queue location skips monitoring. With monitor set to false, the task returns
			// as soon as the job is queued.
			if (jobQueueItemLocation != null && monitor) {

				// The queue item is resolved to a build number first, because monitorJob needs the
				// job name and that number.
				int buildNumber = jenkinsAPI.getBuildNumber(jobQueueItemLocation);
				jenkinsAPI.monitorJob(jobName, buildNumber);
			}
		} catch (IOException e) {
			// Only closing the client throws IOException here.
			e.printStackTrace();
		}
	}

}

/*
 * Holds one report that a job run wrote as a mutable bean, with its contents as one string. Only
 * id and jobId have getters, so they are the only properties a QueryBuilder field can read.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import java.util.Date;

/**
 * A report that a job run wrote.
 */
public class Report {

	private String id;
	/**
	 * Ties the report to the job run by that run's id.
	 */
	private String jobId;
	private Date completed;
	private String name;
	private String outputFormat;
	private String owner;
	private String reportContents;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setCompleted(Date completed) {
		this.completed = completed;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setReportContents(String reportContents) {
		this.reportContents = reportContents;
	}
}

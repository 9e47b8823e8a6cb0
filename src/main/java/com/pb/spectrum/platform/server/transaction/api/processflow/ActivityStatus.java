/*
 * Holds the status of one activity in a process flow run as a mutable bean. Each field starts
 * null, or 0 for returnCode, and changes only through its setter. Only the properties with
 * getters, such as started, state and returnCode, can be read by a QueryBuilder field.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.util.Date;

/**
 * The status of one activity of a process flow run.
 */
public class ActivityStatus {

	private String activityId;
	/**
	 * Kept as the caller's Date object, not copied, so a later change to it shows here.
	 */
	private Date started;
	private Date finished;
	private String label;
	private String processId;
	/**
	 * A long, so a return code outside int range is kept whole.
	 */
	private long returnCode;
	private String state;
	private String activityType;
	private String activityStatusId;
	private String comment;

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public Date getStarted() {
		return started;
	}

	public void setStarted(Date started) {
		this.started = started;
	}

	public Date getFinished() {
		return finished;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public long getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(long returnCode) {
		this.returnCode = returnCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public void setActivityStatusId(String activityStatusId) {
		this.activityStatusId = activityStatusId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}

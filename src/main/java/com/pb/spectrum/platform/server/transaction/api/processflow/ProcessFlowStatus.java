/*
 * Holds the status of one process flow run as a mutable bean: its id, number, starter, timing,
 * state, comments and activity statuses. Every field is set from outside and stays null or 0 until
 * then. Lists and dates are kept as given, not copied, so the caller and this status share them.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.util.Date;
import java.util.List;

/**
 * The status of one process flow run.
 */
public class ProcessFlowStatus {

	private String processFlowId;
	private int processNum;
	private String startedBy;
	/**
	 * A java.util.Date, so a QueryBuilder range on it compares epoch milliseconds.
	 */
	private Date started;
	private Date finished;
	private String state;
	private List<String> comments;
	/**
	 * Null until setActivitiesStatus, unlike ExecutionHistoryItem, whose activity list always
	 * exists.
	 */
	private List<ActivityStatus> activitiesStatus;

	public String getProcessFlowId() {
		return processFlowId;
	}

	public void setProcessFlowId(String processFlowId) {
		this.processFlowId = processFlowId;
	}

	public int getProcessNum() {
		return processNum;
	}

	public void setProcessNum(int processNum) {
		this.processNum = processNum;
	}

	public String getStartedBy() {
		return startedBy;
	}

	public void setStartedBy(String startedBy) {
		this.startedBy = startedBy;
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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public List<String> getComments() {
		return comments;
	}

	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	public List<ActivityStatus> getActivitiesStatus() {
		return activitiesStatus;
	}

	public void setActivitiesStatus(List<ActivityStatus> activitiesStatus) {
		this.activitiesStatus = activitiesStatus;
	}
}

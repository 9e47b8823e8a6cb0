/*
 * Holds one history entry as a mutable bean: identity, timing, outcome, record counts, comments,
 * and the activity statuses and reports gathered for the run. The activity and report lists are
 * final and start empty, so addActivityStatus, addReport and any change made through the lists the
 * getters return all act on the same two lists. Comments, by contrast, stays null until
 * setComments. When QueryBuilder reads such an item, "_id" resolves to getId, and started or
 * finished compare as epoch milliseconds.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One run of a job or process flow in the execution history.
 */
public class ExecutionHistoryItem {

	private String id;
	private String name;
	private int itemID;
	private String agentRuntimeId;
	/**
	 * A range built by RangeBuilder.lte(t) keeps the item only when this date is at or before t in
	 * epoch milliseconds; null is not a Number, so an unset date never matches.
	 */
	private Date started;
	private Date finished;
	private String status;
	private String type;
	private String user;
	/**
	 * Counts start at 0, and the setters take any long; nothing here ties processed to the sum of
	 * the others.
	 */
	private long recordsProcessed;
	private long recordsSucceeded;
	private long recordsFailed;
	private long recordsMalformed;
	/**
	 * Kept as the caller's list, not copied, so later changes to it show here.
	 */
	private List<String> comments;
	private final List<ActivityStatus> activitiesStatus = new ArrayList<>();
	private final List<ReportDescriptor> reports = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getItemID() {
		return itemID;
	}

	public void setItemID(int itemID) {
		this.itemID = itemID;
	}

	public void setAgentRuntimeId(String agentRuntimeId) {
		this.agentRuntimeId = agentRuntimeId;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getRecordsProcessed() {
		return recordsProcessed;
	}

	public void setRecordsProcessed(long recordsProcessed) {
		this.recordsProcessed = recordsProcessed;
	}

	public long getRecordsSucceeded() {
		return recordsSucceeded;
	}

	public void setRecordsSucceeded(long recordsSucceeded) {
		this.recordsSucceeded = recordsSucceeded;
	}

	public long getRecordsFailed() {
		return recordsFailed;
	}

	public void setRecordsFailed(long recordsFailed) {
		this.recordsFailed = recordsFailed;
	}

	public long getRecordsMalformed() {
		return recordsMalformed;
	}

	public void setRecordsMalformed(long recordsMalformed) {
		this.recordsMalformed = recordsMalformed;
	}

	public List<String> getComments() {
		return comments;
	}

	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	/**
	 * Returns the live list, never null; a caller's add or remove changes the item.
	 */
	public List<ActivityStatus> getActivitiesStatus() {
		return activitiesStatus;
	}

	public List<ReportDescriptor> getReports() {
		return reports;
	}

	/**
	 * Appends in call order; duplicates and nulls are kept.
	 */
	public void addActivityStatus(ActivityStatus activityStatus) {
		activitiesStatus.add(activityStatus);
	}

	public void addReport(ReportDescriptor report) {
		reports.add(report);
	}
}

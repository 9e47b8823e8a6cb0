/*
 * Holds the status of one job run as a mutable bean: its id and number, user, timing, outcome,
 * record counts, comments and reports. Every field, the lists included, is set from outside and
 * stays null or 0 until then. Lists are kept as given, not copied, so the caller and this status
 * share them.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.util.Date;
import java.util.List;

/**
 * The status of one job run.
 */
public class JobStatus {

	private String id;
	private int num;
	private String name;
	private String user;
	/**
	 * A java.util.Date, so a QueryBuilder range on it compares epoch milliseconds; it is null
	 * while unset.
	 */
	private Date started;
	private Date finished;
	private String status;
	/**
	 * Counts start at 0; the setters accept any long, negatives included.
	 */
	private long recordsProcessed;
	private long recordsSucceeded;
	private long recordsFailed;
	private long recordsMalformed;
	private List<String> comments;
	/**
	 * Null until setReports, unlike ExecutionHistoryItem, whose report list always exists;
	 * getReports can therefore return null.
	 */
	private List<ReportDescriptor> reports;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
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

	public List<ReportDescriptor> getReports() {
		return reports;
	}

	public void setReports(List<ReportDescriptor> reports) {
		this.reports = reports;
	}
}

/*
 * Maps an execution history item onto a new job status or a new process flow status by copying the
 * values of its getters one by one. Each call builds and returns a fresh object.
 */
package com.pb.spectrum.platform.server.transaction.persist.common.history;

import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;

public final class HistoryItemUtils {

	private HistoryItemUtils() {
	}

	/**
	 * The item's item ID becomes the job's num, and user, times, status, the four record counts,
	 * comments and reports are copied under the same names; the item's type and activity statuses
	 * are not carried over.
	 */
	public static JobStatus convertToJob(ExecutionHistoryItem item) {
		JobStatus job = new JobStatus();
		job.setId(item.getId());
		job.setNum(item.getItemID());
		job.setName(item.getName());
		job.setUser(item.getUser());
		job.setStarted(item.getStarted());
		job.setFinished(item.getFinished());
		job.setStatus(item.getStatus());
		job.setRecordsProcessed(item.getRecordsProcessed());
		job.setRecordsSucceeded(item.getRecordsSucceeded());
		job.setRecordsFailed(item.getRecordsFailed());
		job.setRecordsMalformed(item.getRecordsMalformed());
		job.setComments(item.getComments());
		job.setReports(item.getReports());
		return job;
	}

	/**
	 * The process flow is known by its name.
	 */
	public static ProcessFlowStatus convertToProcessFlow(ExecutionHistoryItem item) {
		ProcessFlowStatus processFlow = new ProcessFlowStatus();
		// The name fills the process flow id and the item ID the process number; record counts and
		// reports are left out, but activity statuses are copied.
		processFlow.setProcessFlowId(item.getName());
		processFlow.setProcessNum(item.getItemID());
		processFlow.setStartedBy(item.getUser());
		processFlow.setStarted(item.getStarted());
		processFlow.setFinished(item.getFinished());
		processFlow.setState(item.getStatus());
		processFlow.setComments(item.getComments());
		processFlow.setActivitiesStatus(item.getActivitiesStatus());
		return processFlow;
	}
}

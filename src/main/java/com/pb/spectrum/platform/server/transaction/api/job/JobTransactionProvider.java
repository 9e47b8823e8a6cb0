package com.pb.spectrum.platform.server.transaction.api.job;

public interface JobTransactionProvider {

	/**
	 * Deletes the reports and resource bundles of the job.
	 */
	void deleteJobRelatedResources(String jobId) throws JobTransactionException;
}

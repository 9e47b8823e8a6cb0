/*
 * Deletes every report and resource bundle item stored in the index for one job, matching each on
 * its jobId field. The index manager has to be set through the setter before any delete is called.
 */
package com.pb.spectrum.platform.server.transaction.core.job.impl;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.core.bundle.impl.ResourceBundleItem;

public class JobTransactionProviderImpl implements JobTransactionProvider {

	private IndexManager indexManager;

	public void setIndexManager(IndexManager indexManager) {
		this.indexManager = indexManager;
	}

	@Override
	public void deleteJobRelatedResources(String jobId) {
		Search search = new Search(QueryBuilder.builder().match("jobId", jobId).build());
		// Both removals reuse one search and pass false for refresh; reports go first, so if that
		// call throws, the bundle items stay in place.
		indexManager.removeBulk(Report.class, search, false);
		indexManager.removeBulk(ResourceBundleItem.class, search, false);
	}
}

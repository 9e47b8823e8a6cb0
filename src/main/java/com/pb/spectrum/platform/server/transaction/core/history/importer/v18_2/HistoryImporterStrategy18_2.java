/*
 * Imports a history archive by looking up six named entries in the archive file and feeding each
 * entry's stream, with the shared IndexManager, to the matching importer. The steps run in a fixed
 * order: execution history, reports, job snapshots, resource bundles, process flow snapshots, then
 * service transactions. An entry for which ZipUtils.getInputStream returns null is skipped. Each
 * completed step logs its item count and elapsed milliseconds. The importers and the index manager
 * arrive through setters and must be set before importHistory is called, because a step whose
 * entry is present dereferences its importer.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.common.zip.ZipUtils;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporterConstants;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporterStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryImporterStrategy18_2 implements HistoryImporterStrategy, HistoryImporterConstants {
	private static final Logger logger = LoggerFactory.getLogger(HistoryImporterStrategy18_2.class);

	/**
	 * Shared by every step; each importer receives it as an argument rather than holding its own.
	 */
	private IndexManager indexManager;
	private ExecutionHistoryImporter executionHistoryImporter;
	private ReportImporter reportImporter;
	private JobSnapshotImporter jobSnapshotImporter;
	private ResourceBundleImporter resourceBundleImporter;
	private ProcessFlowSnapshotImporter processFlowSnapshotImporter;
	private TransactionImporter transactionImporter;

	public void setExecutionHistoryImporter(ExecutionHistoryImporter executionHistoryImporter) {
		this.executionHistoryImporter = executionHistoryImporter;
	}

	public void setReportImporter(ReportImporter reportImporter) {
		this.reportImporter = reportImporter;
	}

	public void setIndexManager(IndexManager indexManager) {
		this.indexManager = indexManager;
	}

	public void setJobSnapshotImporter(JobSnapshotImporter jobSnapshotImporter) {
		this.jobSnapshotImporter = jobSnapshotImporter;
	}

	public void setResourceBundleImporter(ResourceBundleImporter resourceBundleImporter) {
		this.resourceBundleImporter = resourceBundleImporter;
	}

	public void setProcessFlowSnapshotImporter(ProcessFlowSnapshotImporter processFlowSnapshotImporter) {
		this.processFlowSnapshotImporter = processFlowSnapshotImporter;
	}

	public void setTransactionImporter(TransactionImporter transactionImporter) {
		this.transactionImporter = transactionImporter;
	}

	@Override
	public void importHistory(File archiveFile) throws IOException {
		logger.info("Importing history items, reports, job snapshots, resource bundles, process flow snapshots and service transactions");

		// The filter names the entry to find. When getInputStream returns null, try-with-resources
		// accepts the null resource without calling close, and the if below skips the step.
		try (InputStream inputStream = ZipUtils.getInputStream(archiveFile.toPath(), new ArchiveFileFilter("execution_history.zip"))) {

			if (inputStream != null) {
				logger.info("Importing history items");
				// The timing covers only the import call; opening the entry is not included in the
				// logged milliseconds.
				long start = System.currentTimeMillis();
				long count = executionHistoryImporter.importHistoryItems(indexManager, inputStream);
				long stop = System.currentTimeMillis();
				logger.info("Imported {} items in {}ms", count, stop - start);
			}

		}

		try (InputStream inputStream = ZipUtils.getInputStream(archiveFile.toPath(), new ArchiveFileFilter("reports.zip"))) {
			if (inputStream != null) {
				logger.info("Importing reports");
				long start = System.currentTimeMillis();
				long count = reportImporter.importReports(indexManager, inputStream);
				long stop = System.currentTimeMillis();
				logger.info("Imported {} items in {}ms", count, stop - start);
			}
		}

		try (InputStream inputStream = ZipUtils.getInputStream(archiveFile.toPath(), new ArchiveFileFilter("job_snapshots.zip"))) {
			if (inputStream != null) {
				logger.info("Importing job snapshots");
				long start = System.currentTimeMillis();
				long count = jobSnapshotImporter.importSnapshots(indexManager, inputStream);
				long stop = System.currentTimeMillis();
				logger.info("Imported {} items in {}ms", count, stop - start);
			}
		}

		try (InputStream inputStream = ZipUtils.getInputStream(archiveFile.toPath(), new ArchiveFileFilter("resource_bundles.zip"))) {
			if (inputStream != null) {
				logger.info("Importing resource bundles");
				long start = System.currentTimeMillis();
				long count = resourceBundleImporter.importResourceBundles(indexManager, inputStream);
				long stop = System.currentTimeMillis();
				logger.info("Imported {} items in {}ms", count, stop - start);
			}
		}

		try (InputStream inputStream = ZipUtils.getInputStream(archiveFile.toPath(), new ArchiveFileFilter("processflow_snapshots.zip"))) {
			if (inputStream != null) {
				logger.info("Importing process flow snapshots");
				long start = System.currentTimeMillis();
				long count = processFlowSnapshotImporter.importSnapshots(indexManager, inputStream);
				long stop = System.currentTimeMillis();
				logger.info("Imported {} items in {}ms", count, stop - start);
			}
		}

		try (InputStream inputStream = ZipUtils.getInputStream(archiveFile.toPath(), new ArchiveFileFilter("transactions.zip"))) {
			if (inputStream != null) {
				logger.info("Importing service transactions");
				long start = System.currentTimeMillis();
				long count = transactionImporter.importRecords(indexManager, inputStream);
				long stop = System.currentTimeMillis();
				logger.info("Imported {} items in {}ms", count, stop - start);
			}
		}
	}
}

/*
 * Removes old transaction execution history from the search index. When archiving is on, it also
 * writes the removed entries to spreadsheet reports that are zipped at the end. A purge run holds
 * a distributed lock and computes a retention cutoff and a timestamped folder. It then removes
 * process flows and jobs started on or before the cutoff, and afterwards trims each flow type down
 * to a maximum record count. Each batch is read through a permission filter before its ids are
 * removed, and the removed items become report rows; for jobs, snapshots and related resources may
 * also be deleted. The folder name and the Running/Waiting status are instance state shared across
 * these calls.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.impl;

import com.g1.cdq.util.FileUtil;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.Timespan;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Range;
import com.pb.spectrum.api.persistence.index.search.RangeBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedLock;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.core.archive.ArchiveTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;
import com.pb.spectrum.platform.server.transaction.persist.common.archive.TransactionHistoryExporter;
import com.pb.spectrum.platform.server.transaction.persist.common.archive.TransactionHistoryItem;
import com.pb.spectrum.platform.server.transaction.persist.common.archive.TransactionHistoryItemChild;
import com.pb.spectrum.platform.server.transaction.persist.common.history.HistoryItemUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a JMX managed resource, so purge and the archive status are reachable as a managed
 * operation and a managed attribute.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.transaction:manager=ArchiveTransactionManager",
				 description = "Archive Transaction Manager")
public class ArchiveTransactionManagerImpl implements ArchiveTransactionManager {

	private static final Log log = LogFactory.getLog(ArchiveTransactionManagerImpl.class);

	private static final String RUNNING = "Running";
	private static final String WAITING = "Waiting";

	private static final String PROCESSFLOW_TYPE = "processflow";
	private static final String JOB_TYPE = "job";

	private IndexManager indexManager;

	private AclConfigurationProvider aclConfigurationProvider;

	private ArchiveConfigurationProvider archiveConfigurationProvider;

	private JobTransactionProvider jobTransactionProvider;

	public JobTransactionProvider getJobTransactionProvider() {
		return jobTransactionProvider;
	}

	public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
		this.jobTransactionProvider = jobTransactionProvider;
	}

	/**
	 * Set to Running once purge holds the lock and back to Waiting in its finally block; archive()
	 * starts a run only while the value is Waiting.
	 */
	private String archiveStatus = WAITING;

	/**
	 * Page size for each removal search; the count-cap stage may lower it for a single batch.
	 */
	private final int batchSize = 2000;

	/**
	 * Folder for the current run's reports. Purge sets it at the start of each run, and both
	 * archive methods write into it, so they rely on purge having set it first.
	 */
	private String directory;

	/**
	 * Held for the whole of purge, so runs that share this lock do not overlap.
	 */
	private DistributedLock purgeLock;

	public void setIndexManager(IndexManager indexManager) {
		this.indexManager = indexManager;
	}

	public void setArchiveConfigurationProvider(ArchiveConfigurationProvider archiveConfigurationProvider) {
		this.archiveConfigurationProvider = archiveConfigurationProvider;
	}

	public void setPurgeLock(DistributedLock purgeLock) {
		this.purgeLock = purgeLock;
	}

	@ManagedAttribute(description = "Current Transaction Archive Status")
	public String getArchiveStatus() {
		return archiveStatus;
	}

	public void setAclConfigurationProvider(AclConfigurationProvider provider) {
		aclConfigurationProvider = provider;
	}

	@Override
	public void archive() throws Exception {
		ArchiveConfiguration archiveConfiguration = archiveConfigurationProvider.getArchiveConfiguration();
		if (archiveConfiguration.isPurgeEnabled() && archiveStatus.equals(WAITING)) {
			purge();
		}
	}

	@ManagedOperation(description = "Run Transactions History Purge/Archive")
	@Audit(module = "Platform",
		   level = AuditLogger.Level.INFO,
		   event = "Create",
		   exceptionConvertsToError = true,
		   objectId = "Purge",
		   objectType = "ArchiveTransaction")
	public void purge() throws Exception {

		ArchiveConfiguration archiveConfiguration = archiveConfigurationProvider.getArchiveConfiguration();

		// The lock is taken before the try block, so if lock() throws, the status is left
		// unchanged and unlock is not called.
		purgeLock.lock();
		archiveStatus = RUNNING;
		try {
			Date startDate = new Date();
			// The cutoff is now minus a timespan built with the retain setting as its first field;
			// items started at or before it are removed by the date stages.
			startDate = startDate.minus(new Timespan(archiveConfiguration.getArchiveRetain(), 0, 0, 0));
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat directoryDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String date = dateFormat.format(new java.util.Date(startDate.getTimeInMilliSeconds()));
			// Each run gets a fresh folder under the archive directory, named from the run's start
			// time in the pattern yyyy_MM_dd_HH_mm_ss.
			directory = archiveConfiguration.getArchiveDirectory() + File.separator +
						directoryDateFormat.format(new java.util.Date());
			log.info("Purge/archive execution history on or before: " + date);
			long start = System.currentTimeMillis();
			purgeHistory(startDate.getTimeInMilliSeconds(), archiveConfiguration);

			//If the archive is enabled, we need to create a zip file that contains all the excel files containing the transaction history items
			if (archiveConfiguration.isArchiveEnabled()) {
				// The zip sits beside the folder under the same name plus .zip, and the folder is
				// deleted only after zipping returns without an exception.
				String zipFileName = directory + ".zip";
				TransactionHistoryExporter.zipDir(zipFileName, directory);
				FileUtil.deleteDirectory(new File(directory));
			}
			// Elapsed time in whole seconds, truncated by integer division; for example 2999 ms is
			// logged as 2s.
			long total = ((System.currentTimeMillis() - start) / 1000);
			log.info("Purged execution history (" + total + "s)");

		} finally {
			// Also runs when the purge fails, so a failed run leaves the status Waiting and the
			// lock released.
			archiveStatus = WAITING;
			purgeLock.unlock();
		}
	}

	private void purgeHistory(Long date, ArchiveConfiguration archiveConfiguration) throws Exception {

		// Date-based removal runs first, so the count cap applies only to what is left after the
		// retention cutoff. An exception stops the remaining stages and is logged and rethrown, so
		// purge fails without zipping; the reports written so far stay in the folder.
		try {
			purgeProcessFlows(date, archiveConfiguration);

			purgeJobs(date, archiveConfiguration);

			// Process flows are capped before jobs, and each type is counted and trimmed on its
			// own.
			purgeFlows(PROCESSFLOW_TYPE, archiveConfiguration);
			purgeFlows(JOB_TYPE, archiveConfiguration);

		} catch (JobTransactionException e)

		{
			log.error("Error to purge Job Transaction history " + e.getMessage());
			throw e;
		} catch (ProcessFlowTransactionException e)

		{
			log.error("Error to purge Process Flow Transaction history " + e.getMessage());
			throw e;

		} catch (Exception e) {
			log.error("Error to purge transaction history " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Removes permitted process flows started on or before the cutoff, one page of up to 2000 at a
	 * time. The same search is reused each round, because removed items drop out of the results
	 * and the next page starts with items not yet removed. The loop ends as soon as a round
	 * removes nothing, which also happens when a page holds no permitted items.
	 */
	private void purgeProcessFlows(Long date, ArchiveConfiguration archiveConfiguration)
		throws ProcessFlowTransactionException, HistoryTransactionException {

		//Get only processflows started on or before the given date to search and remove
		Query query = QueryBuilder.builder().bool().filter(
			QueryBuilder.builder().match("type", PROCESSFLOW_TYPE).build(),
			QueryBuilder.builder().range("started", getRange(date)).build()
		).build();

		Search search = new Search(query);
		search.setSize(batchSize);

		int result;
		do {
			result = purgeProcessFlowsBatch(search, archiveConfiguration);
		} while (result > 0);
	}

	/**
	 * Trims one flow type to the configured maximum count; a negative maximum turns the cap off,
	 * and the loop ends once the permitted count is at or under it.
	 */
	private void purgeFlows(String flowType, ArchiveConfiguration archiveConfiguration)
		throws ProcessFlowTransactionException, JobTransactionException, HistoryTransactionException {

		Query query = QueryBuilder.builder().match("type", flowType).build();

		Search search = new Search(query);
		search.setSize(batchSize);

		int result;
		do {
			// Counts only permitted items of this type. No size is set on that search, so the
			// count uses the Search default page size.
			long recordCount = getExecutionHistoryRecordNumber(flowType);
			int maxHistoryRecordCount = archiveConfiguration.getMaxHistoryRecordCount();
			if (maxHistoryRecordCount < 0 || recordCount <= maxHistoryRecordCount) {
				break;
			}
			// A page holds the items over the maximum, and room for the items that the permission
			// check keeps, as they stay in the index.
			int pageSize = indexManager.search(ExecutionHistoryItem.class, new Search(query)).size() - maxHistoryRecordCount;
			// For example, 2500 items of the type and a maximum of 1000 give a page of 1500, so
			// min(2000, 1500) removes up to 1500. With 5000 items the page is held at 2000 and the
			// loop runs again. No sort is set, so the index's result order decides which items go.
			search.setSize(Math.min(batchSize, pageSize));

			if (PROCESSFLOW_TYPE.equals(flowType)) {
				result = purgeProcessFlowsBatch(search, archiveConfiguration);
			} else {
				result = purgeJobsBatch(search, archiveConfiguration);
			}
		} while (result > 0);
	}

	/**
	 * Removes one page of process flows and, when archiving is on, writes them to the ProcessFlow
	 * report. It returns the count the index reports as removed; 0 skips conversion and archiving
	 * and ends the caller's loop.
	 */
	protected int purgeProcessFlowsBatch(Search search, ArchiveConfiguration archiveConfiguration)
		throws ProcessFlowTransactionException, HistoryTransactionException {

		List<ExecutionHistoryItem> listItems = listHistoryItems(search);
		// The items are read before removal because removed items no longer match the search. This
		// list holds only items whose name passed the permission check, and only these are removed,
		// by their ids.
		int result = removeHistoryItems(listItems);
		if (result == 0) {
			return result;
		}

		List<ProcessFlowStatus> list = new ArrayList<>();
		// Conversion uses the items read before removal, so the report holds the same items whose
		// ids were passed to removal.
		listItems.forEach(i -> list.add(HistoryItemUtils.convertToProcessFlow(i)));
		//If archive is enabled the system must archive the removed items
		if (archiveConfiguration.isArchiveEnabled()) {
			archiveProcessFlowStatus(list);
		}

		//Clear present iteration list
		list.clear();
		return result;
	}

	/**
	 * Uses the same paging as purgeProcessFlows, but over jobs, and each batch also handles
	 * snapshots and related resources.
	 */
	private void purgeJobs(Long date, ArchiveConfiguration archiveConfiguration)
		throws JobTransactionException, HistoryTransactionException {

		//Get only jobs started on or before the given date to search and remove
		Query query = QueryBuilder.builder().bool().filter(
			QueryBuilder.builder().match("type", JOB_TYPE).build(),
			QueryBuilder.builder().range("started", getRange(date)).build()
		).build();

		Search search = new Search(query);
		search.setSize(batchSize);

		int result;
		do {
			result = purgeJobsBatch(search, archiveConfiguration);
		} while (result > 0);
	}

	/**
	 * Returns the removal count, as the process-flow batch does. Archiving runs before snapshot
	 * and resource deletion, so if writing the report fails, the batch stops before any snapshots
	 * or resources are deleted.
	 */
	@Transactional
	protected int purgeJobsBatch(Search search, ArchiveConfiguration archiveConfiguration)
		throws JobTransactionException, HistoryTransactionException {

		// The items are read before removal, as in the process-flow batch. Only permitted items
		// are removed, archived and have their snapshots and resources cleaned up.
		List<ExecutionHistoryItem> listItems = listHistoryItems(search);
		int result = removeHistoryItems(listItems);
		if (result == 0) {
			return result;
		}

		List<JobStatus> list = new ArrayList<>();
		listItems.forEach(i -> list.add(HistoryItemUtils.convertToJob(i)));
		// Job ids are gathered for the snapshot query, which matches snapshots whose _id equals a
		// job id.
		String[] jobs = list.stream().map(JobStatus::getId).toArray(String[]::new);

		//If archive is enabled the system must archive the removed items
		if (archiveConfiguration.isArchiveEnabled()) {
			archiveJobStatus(list);
		}

		//Finally if we need to delete the snapshots and related resources
		if (archiveConfiguration.getPurgeOperation() == ArchiveConfiguration.DeleteOperation.ALL) {

			// Only the ALL purge operation deletes snapshots and related resources; any other
			// operation leaves them in place.
			purgeJobSnapShot(archiveConfiguration, jobs);

			// Also remove the resources related to each job.
			for (JobStatus jobStatus : list) {
				// One call per job. An exception here leaves the batch after its history items and
				// snapshots are already removed.
				jobTransactionProvider.deleteJobRelatedResources(jobStatus.getId());
			}

		}

		//Clear present iteration list
		list.clear();
		return result;
	}

	/**
	 * The page size of 2000 matches the largest job batch, so one bulk removal covers every id
	 * passed in.
	 */
	private void purgeJobSnapShot(ArchiveConfiguration archiveConfiguration, String[] jobIds) {

		Query query = QueryBuilder.builder().bool().filter(
			QueryBuilder.builder().terms("_id", jobIds).build()).build();

		Search search = new Search(query);
		search.setSize(batchSize);
		int result = indexManager.removeBulk(JobSnapshot.class, search, false);
		log.info("deleted job snapshots : " + result);
	}

	private int removeHistoryItems(List<ExecutionHistoryItem> items) {
		// Removal is by id only, so the type, date and permission rules are not applied again
		// here; they are settled by which items the caller passes.
		Query query = QueryBuilder.builder().terms("_id", items.stream().map(ExecutionHistoryItem::getId).toArray(String[]::new)).build();
		return indexManager.removeBulk(ExecutionHistoryItem.class, new Search(query), false);
	}

	/**
	 * Turns job statuses into report rows typed job, carrying the record counts and the number of
	 * reports, and writes them under the Job label into the run folder. Any failure, including one
	 * during conversion, is wrapped in JobTransactionException.
	 */
	private void archiveJobStatus(List<JobStatus> list) throws JobTransactionException {
		try {
			List<TransactionHistoryItem> listTransactionHistoryItems = new ArrayList<>();
			//Need to convert JobStatus to TransactionHistoryItem to create the Excel report
			for (JobStatus status : list) {
				listTransactionHistoryItems.add(new TransactionHistoryItem(status.getId(), //ID
					status.getNum(),
					status.getName(),
					status.getUser(),
					"job",
					status.getStarted(),
					status.getFinished(),
					status.getStatus(),
					status.getRecordsProcessed(),
					status.getRecordsSucceeded(),
					status.getRecordsFailed(),
					status.getRecordsMalformed(),
					status.getComments(),
					status.getReports().size()));
			}
			//Create the excel file
			TransactionHistoryExporter exporter = new TransactionHistoryExporter(directory);
			exporter.createReportXLS(listTransactionHistoryItems, "Job");
		} catch (Exception e) {
			// The cause is wrapped in the checked job exception, which purgeHistory logs and
			// rethrows.
			throw new JobTransactionException(e);
		}
	}

	/**
	 * Each process-flow row uses the flow id for both id and name, with zero record counts and
	 * zero reports. Each activity becomes a child row with its label, state, return code, times
	 * and comment, and flows without activities get no children set.
	 */
	private void archiveProcessFlowStatus(List<ProcessFlowStatus> list) throws ProcessFlowTransactionException {
		try {
			List<TransactionHistoryItem> listTransactionHistoryItems = new ArrayList<>();
			//Need to convert ProcessFlowStatus to TransactionHistoryItem to create the Excel report
			for (ProcessFlowStatus status : list) {
				TransactionHistoryItem item = new TransactionHistoryItem(status.getProcessFlowId(), //ID
					status.getProcessNum(),
					status.getProcessFlowId(),
					status.getStartedBy(),
					"processflow",
					status.getStarted(),
					status.getFinished(),
					status.getState(),
					0L,
					0L,
					0L,
					0L,
					status.getComments(),
					0);
				if (status.getActivitiesStatus().size() > 0) {
					List<TransactionHistoryItemChild> listChildren = new ArrayList<>();
					for (ActivityStatus activityStatus : status.getActivitiesStatus()) {
						listChildren.add(new TransactionHistoryItemChild(
							activityStatus.getLabel(),
							activityStatus.getState(),
							activityStatus.getReturnCode(),
							activityStatus.getStarted(),
							activityStatus.getFinished(),
							activityStatus.getComment()));
					}
					item.setChildren(listChildren);
				}
				listTransactionHistoryItems.add(item);
			}
			//Create the excel file
			TransactionHistoryExporter exporter = new TransactionHistoryExporter(directory);
			exporter.createReportXLS(listTransactionHistoryItems, "ProcessFlow");
		} catch (Exception e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * Counts permitted items of the given type. Because it goes through listHistoryItems, items
	 * the permission check filters out are not counted.
	 */
	private long getExecutionHistoryRecordNumber(String flowType) throws HistoryTransactionException {

		Query query = QueryBuilder.builder().match("type", flowType).build();
		Search search = new Search(query);
		return listHistoryItems(search).size();
	}

	/**
	 * Searches the index, then keeps only items whose name appears among the entities the
	 * permission provider returns for the checks. Each item adds two checks: execute on its job or
	 * process-flow entity type, and read on the matching status type. Any type other than the job
	 * value is checked as a process flow. A failure in the search or in the permission lookup is
	 * wrapped in HistoryTransactionException.
	 */
	public List<ExecutionHistoryItem> listHistoryItems(Search search) throws HistoryTransactionException {
		try {
			List<ExecutionHistoryItem> historyItems = indexManager.search(ExecutionHistoryItem.class, search);

			Set<AclConfigurationProvider.Check> checks = new LinkedHashSet<>();

			historyItems.forEach(item -> {
				boolean isJob = FlowType.JOB.getValue().equals(item.getType());
				String aclType = isJob ? "Platform.Job" : "Platform.ProcessFlow";
				String aclStatusType = isJob ? "Platform.Job Status" : "Platform.ProcessFlow Status";
				checks.add(new AclConfigurationProvider.Check(
					item.getName(), aclType, SpectrumPermission.EXECUTE.getMask()));
				checks.add(new AclConfigurationProvider.Check(
					item.getName(), aclStatusType, SpectrumPermission.READ.getMask()));
			});

			Set<String> permittedEntities = aclConfigurationProvider.getPermittedEntities(checks);
			return historyItems.stream().filter(item -> permittedEntities.contains(item.getName())).collect(Collectors.toList());

		} catch (Exception e) {
			throw new HistoryTransactionException(e);
		}
	}

	private Range getRange(Long toDate) {
		// The range has only an upper bound and it is inclusive, so an item started exactly at the
		// cutoff is purged.
		return RangeBuilder.builder().lte(toDate).build();
	}
}

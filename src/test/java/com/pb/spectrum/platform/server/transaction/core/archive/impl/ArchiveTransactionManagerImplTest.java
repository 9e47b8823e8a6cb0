/*
 * Runs the archive manager end to end through a Spring context of the transaction server and the
 * platform MBean server. Each test stores history items, snapshots, reports or resource bundles in
 * the index, invokes the purge operation, then checks which ids remain and what text the .xls
 * reports in the archived zip hold. Settings go in as system properties, and those set after the
 * context starts still take effect on the next purge. Each test gets a fresh context and temp
 * folder, and teardown clears the properties.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.core.TransactionServer;
import com.pb.spectrum.platform.server.transaction.core.archive.ArchiveTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.bundle.impl.ResourceBundleItem;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ArchiveTransactionManagerImplTest {

	/**
	 * 40 × 24 × 60 × 60 × 1000 = 3,456,000,000 ms, more than an int holds, hence 40L. The tests
	 * expect the default purge to take OLD runs and keep NEW ones, so the default age limit is
	 * under 40 days.
	 */
	private static final long OLD = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
	private static final long NEW = System.currentTimeMillis();

	/**
	 * The platform MBean server is shared by the whole JVM, so each new context's manager is
	 * reached under the same fixed name.
	 */
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private ObjectName mbean;

	@TempDir
	File folder;

	private AnnotationConfigApplicationContext context;
	private IndexManager index;

	@BeforeEach
	void start() throws Exception {
		mbean = new ObjectName("com.pb.spectrum.platform.transaction:manager=ArchiveTransactionManager");
		// Sends the archive output to this test's temp folder, where archivedReports expects
		// exactly one zip.
		System.setProperty("archive.directory", folder.getPath());
		context = new AnnotationConfigApplicationContext(TransactionServer.class);
		index = context.getBean(IndexManager.class);
	}

	@AfterEach
	void stop() {
		context.close();
		// System properties are global to the JVM, so every archive. and acl. key a test set is
		// removed, archive.directory included, and later tests start from the defaults.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("archive.") || key.toString().startsWith("acl."));
	}

	/**
	 * Only the old job and flow go: j1's snapshot, report and bundle are removed with it while
	 * j2's stay, and the flow's activity label reaches the report as a child row.
	 */
	@Test
	void purgeThroughTheMBean() throws Exception {
		storeJob("j1", "OldJob", OLD);
		storeJob("j2", "NewJob", NEW);
		ExecutionHistoryItem flow = item("p1", "OldFlow", "processflow", OLD);
		ActivityStatus activity = new ActivityStatus();
		activity.setLabel("Step1");
		flow.addActivityStatus(activity);
		index.persistBulk(List.of(flow), false);

		// The assertions read the results right after this call returns, so the purge completes
		// within the invoke.
		server.invoke(mbean, "purge", null, null);

		assertEquals(List.of("j2"), ids(ExecutionHistoryItem.class));
		assertEquals(List.of("j2"), ids(JobSnapshot.class));
		assertEquals(List.of("j2"), ids(Report.class));
		assertEquals(List.of("j2"), ids(ResourceBundleItem.class));
		String reports = archivedReports();
		assertTrue(reports.contains("OldJob") && reports.contains("OldFlow") && reports.contains("Step1"), reports);
		assertFalse(reports.contains("NewJob"));
		// Once a purge completes, the status is back to Waiting.
		assertEquals("Waiting", server.getAttribute(mbean, "ArchiveStatus"));
	}

	@Test
	void countCapRemovesTheItemsOverTheMaximum() throws Exception {
		// j0 goes by age; with a cap of 1, j2 and p1 are still both expected to remain, so p1 is
		// not counted in the same pool as j2.
		System.setProperty("archive.maxHistoryRecordCount", "1");
		index.persistBulk(List.of(item("j0", "OldJob", "job", OLD), item("j1", "Capped", "job", NEW),
			item("j2", "Capped", "job", NEW), item("p1", "Flow", "processflow", NEW)), false);

		server.invoke(mbean, "purge", null, null);

		// j1 is dropped ahead of j2 even though both share the same start time.
		assertEquals(List.of("j2", "p1"), ids(ExecutionHistoryItem.class));
		// The date pass and the count pass each write a report of their own.
		String reports = archivedReports();
		assertTrue(reports.contains("OldJob") && reports.contains("Capped"), reports);
	}

	@Test
	void historyOnlyKeepsSnapshotsAndResources() throws Exception {
		System.setProperty("archive.purgeOperation", "HISTORY_ONLY");
		storeJob("j1", "OldJob", OLD);

		server.invoke(mbean, "purge", null, null);

		assertTrue(ids(ExecutionHistoryItem.class).isEmpty());
		assertEquals(List.of("j1"), ids(JobSnapshot.class));
		assertEquals(List.of("j1"), ids(Report.class));
		assertEquals(List.of("j1"), ids(ResourceBundleItem.class));
	}

	@Test
	void deniedEntityIsNeitherPurgedNorCounted() throws Exception {
		// The Secret job gets only READ, and the expected ids show its runs are neither purged nor
		// counted: j2 goes by age, and j4 alone then fills the cap of 1.
		System.setProperty("acl.Platform.Job.Secret", "READ");
		System.setProperty("archive.maxHistoryRecordCount", "1");
		index.persistBulk(List.of(item("j1", "Secret", "job", OLD), item("j2", "Open", "job", OLD),
			item("j3", "Secret", "job", NEW), item("j4", "Open", "job", NEW)), false);

		server.invoke(mbean, "purge", null, null);

		assertEquals(List.of("j1", "j3", "j4"), ids(ExecutionHistoryItem.class));
		String reports = archivedReports();
		assertTrue(reports.contains("Open"));
		assertFalse(reports.contains("Secret"));
	}

	@Test
	void reportThatCannotBeWrittenFailsThePurge() throws Exception {
		ExecutionHistoryItem job = item("j1", "OldJob", "job", OLD);
		// A cell holds at most 32767 characters.
		job.setComments(List.of("x".repeat(40000)));
		index.persistBulk(List.of(job), false);

		// The oversized cell makes the report write fail, and JMX wraps what the operation throws
		// in an MBeanException.
		assertThrows(MBeanException.class, () -> server.invoke(mbean, "purge", null, null));
	}

	@Test
	void archiveRunsPurgeOnlyWhenEnabledAndNoneIsRunning() throws Exception {
		ArchiveTransactionManager manager = context.getBean(ArchiveTransactionManager.class);
		storeJob("j1", "OldJob", OLD);
		System.setProperty("archive.purgeEnabled", "false");
		// With purging disabled, archive() leaves the old run in place.
		manager.archive();
		assertEquals(List.of("j1"), ids(ExecutionHistoryItem.class));

		System.setProperty("archive.purgeEnabled", "true");
		// The purge runs on its own thread so this one can hold the index and call archive() while
		// that purge is in progress.
		Thread purge = new Thread(() -> {
			try {
				server.invoke(mbean, "purge", null, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The purge waits on the index while the test holds it.
		synchronized (index) {
			purge.start();
			// Polls up to 500 times at 10 ms, about 5 s, for the status to turn Running.
			for (int i = 0; i < 500 && !"Running".equals(server.getAttribute(mbean, "ArchiveStatus")); i++) {
				Thread.sleep(10);
			}
			assertEquals("Running", server.getAttribute(mbean, "ArchiveStatus"));
			// archive() must return while this thread still holds the index; if it waited on the
			// running purge, neither thread could go on.
			manager.archive();
		}
		// Once the index is released, the one purge finishes and empties the history.
		purge.join();
		assertEquals("Waiting", server.getAttribute(mbean, "ArchiveStatus"));
		assertTrue(ids(ExecutionHistoryItem.class).isEmpty());

		// The cron from the settings calls archive().
		context.close();
		// A six-field cron that fires every second. The context is rebuilt so that it reads the
		// schedule at start, and the loop below waits up to 300 × 10 ms, about 3 s, for a
		// scheduled run to purge j2.
		System.setProperty("archive.cron", "* * * * * *");
		start();
		storeJob("j2", "OldJob", OLD);
		for (int i = 0; i < 300 && !ids(ExecutionHistoryItem.class).isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(ids(ExecutionHistoryItem.class).isEmpty());
	}

	@Test
	void auditLineIsWritten() throws Exception {
		PrintStream console = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The audit lines are expected on standard error, so it is swapped for a buffer; the
		// finally block restores it even when an assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			// With nothing stored, this purge succeeds and logs the INFO line; the one below fails
			// and logs the ERROR line.
			server.invoke(mbean, "purge", null, null);
			// An archive directory that is a file fails the purge.
			File file = new File(folder, "file");
			assertTrue(file.createNewFile());
			System.setProperty("archive.directory", file.getPath());
			assertThrows(MBeanException.class, () -> server.invoke(mbean, "purge", null, null));
		} finally {
			System.setErr(console);
		}
		String line = "audit - module=Platform event=Create objectType=ArchiveTransaction objectId=Purge";
		assertTrue(log.toString().contains("INFO " + line), log.toString());
		assertTrue(log.toString().contains("ERROR " + line), log.toString());
		// A failed purge also leaves the status at Waiting.
		assertEquals("Waiting", server.getAttribute(mbean, "ArchiveStatus"));
	}

	/**
	 * Builds a minimal history item; every field but id, name, type and start time keeps its
	 * default.
	 */
	private static ExecutionHistoryItem item(String id, String name, String type, long started) {
		ExecutionHistoryItem item = new ExecutionHistoryItem();
		item.setId(id);
		item.setName(name);
		item.setType(type);
		item.setStarted(new Date(started));
		return item;
	}

	/**
	 * Stores a job run with its snapshot, report and resource bundle.
	 */
	private void storeJob(String id, String name, long started) {
		// Snapshot, report and bundle all reuse the run's id, and the report and bundle also carry
		// it as jobId.
		JobSnapshot snapshot = new JobSnapshot();
		snapshot.setId(id);
		Report report = new Report();
		report.setId(id);
		report.setJobId(id);
		ResourceBundleItem bundle = new ResourceBundleItem();
		bundle.setId(id);
		bundle.setJobId(id);
		index.persistBulk(List.of(item(id, name, "job", started), snapshot, report, bundle), false);
	}

	/**
	 * Lists the _id of every stored document of the type in the order the index returns them; the
	 * comparisons with ordered lists depend on that order.
	 */
	private List<Object> ids(Class<?> type) {
		return index.search(type, new Search(document -> true)).stream()
			.map(document -> QueryBuilder.valueOf(document, "_id")).collect(Collectors.toList());
	}

	/**
	 * The text of every .xls report in the zip that the purge left in the archive directory.
	 */
	private String archivedReports() throws IOException {
		File[] zips = folder.listFiles();
		// The purge must leave exactly one entry in the archive folder, the zip; the .xls reports
		// are not left beside it.
		assertEquals(1, zips.length);
		StringBuilder text = new StringBuilder();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				assertTrue(entry.getName().endsWith(".xls"));
				// Each entry is read fully into memory and its workbook text is appended, so one
				// search covers every report, such as the two written by the count cap test.
				text.append(new ExcelExtractor(new HSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes()))).getText());
			}
		}
		return text.toString();
	}
}

/*
 * Checks the 18.2 history importer bean by writing archives into a temp folder and reading back
 * what the import stored in the index. Each zip entry is named for one kind of data and holds a
 * gzip stream of JSON lines. A fresh Spring context per test gives an empty index. The second test
 * also covers missing entries, a missing required key, bad snapshot XML and batches spanning
 * several flushes.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowSnapshot;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.core.TransactionServer;
import com.pb.spectrum.platform.server.transaction.core.bundle.impl.ResourceBundleItem;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.TransactionImporter.TransactionRecord;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class HistoryImporterStrategy18_2Test {

	/**
	 * Quoted with single quotes, which the import is expected to accept; started and finished are
	 * epoch-millisecond strings, and the job's report list is nested in the line.
	 */
	private static final String JOB = "{'id':'j1','name':'Load','itemId':7,'agentRuntimeId':'a','started':'1500000000000',"
		+ "'finished':'1500000060000','status':'Succeeded','type':'job','user':'admin','recordsProcessed':10,"
		+ "'recordsSucceeded':9,'recordsFailed':1,'recordsMalformed':0,'comments':['nightly'],"
		+ "'reports':[{'id':'r1','name':'Summary','outputFormat':'pdf'}]}";
	/**
	 * The flow carries activity statuses instead of reports; return code 3 is checked after the
	 * import.
	 */
	private static final String FLOW = "{'id':'p1','name':'Flow','itemId':8,'agentRuntimeId':'a','started':'1500000000000',"
		+ "'finished':'1500000060000','status':'Failed','type':'processflow','user':'admin','recordsProcessed':0,"
		+ "'recordsSucceeded':0,'recordsFailed':0,'recordsMalformed':0,'comments':[],"
		+ "'activitiesStatus':[{'label':'Step1','returnCode':3,'state':'Failed'}]}";

	@TempDir
	File folder;

	private AnnotationConfigApplicationContext context;
	private IndexManager index;

	@BeforeEach
	void start() {
		context = new AnnotationConfigApplicationContext(TransactionServer.class);
		index = context.getBean(IndexManager.class);
	}

	@AfterEach
	void stop() {
		context.close();
	}

	@Test
	void importsEveryEntryOfTheArchive() throws IOException {
		importArchive(Map.of(
			"execution_history.zip", List.of(JOB, FLOW),
			"reports.zip", List.of(report("rep1"), report("rep2")),
			"job_snapshots.zip", List.of("{'id':'j1','contents':'<dataflow name=\"Load\"/>'}", "{'id':'j2','contents':'<dataflow/>'}"),
			"resource_bundles.zip", List.of(bundle("b1", "{'in.csv':'/data/in.csv'}"), bundle("b2", "{}")),
			"processflow_snapshots.zip", List.of("{'id':'p1','contents':'<processflow/>'}", "{'id':'p2','contents':'<processflow/>'}"),
			"transactions.zip", List.of("{'id':'t1','service':'Geocode'}", "{'id':'t2'}")));

		List<ExecutionHistoryItem> items = all(ExecutionHistoryItem.class);
		assertEquals(2, items.size());
		// Item 0 is taken as the job and item 1 as the flow, following the order of the lines in
		// the entry.
		ExecutionHistoryItem job = items.get(0);
		// The string '1500000000000' becomes a Date of exactly that many milliseconds.
		assertEquals(1500000000000L, job.getStarted().getTime());
		assertEquals(List.of("nightly"), job.getComments());
		assertEquals("Summary", job.getReports().get(0).getName());
		assertEquals(3, items.get(1).getActivitiesStatus().get(0).getReturnCode());
		assertEquals(2, all(Report.class).size());
		// The snapshot's contents string is parsed into a DOM document, so the name attribute
		// reads back as Load.
		assertEquals("Load", all(JobSnapshot.class).get(0).getDataflow().getDocumentElement().getAttribute("name"));
		assertEquals(Map.of("in.csv", "/data/in.csv"), all(ResourceBundleItem.class).get(0).getFileMap());
		assertEquals(2, all(ProcessFlowSnapshot.class).size());
		// The id is taken out of the line's fields, so t1 keeps only service, and t2 would keep
		// none.
		assertEquals(Map.of("service", "Geocode"), all(TransactionRecord.class).get(0).getFields());
	}

	@Test
	void errorPaths() throws IOException {
		// An archive without some entries imports the rest.
		importArchive(Map.of("transactions.zip", List.of("{'id':'t1'}")));
		assertEquals(1, all(TransactionRecord.class).size());
		assertTrue(all(ExecutionHistoryItem.class).isEmpty());

		// A line without a required key stops the import.
		assertThrows(JSONException.class, () -> importArchive(Map.of("execution_history.zip", List.of(JOB.replace("'name':'Load',", "")))));

		// Snapshot contents that are not XML end in an IOException.
		assertInstanceOf(DataflowConfigurationException.class, assertThrows(IOException.class,
			() -> importArchive(Map.of("job_snapshots.zip", List.of("{'id':'j1','contents':'not xml'}")))).getCause());
		// Both snapshot kinds report bad XML as an IOException whose cause is the dataflow or
		// process flow configuration exception.
		assertInstanceOf(ProcessFlowConfigurationException.class, assertThrows(IOException.class,
			() -> importArchive(Map.of("processflow_snapshots.zip", List.of("{'id':'p1','contents':'<open>'}")))).getCause());

		// More items than one batch holds are all stored and counted.
		try (BatchPersister<TransactionRecord> persister = new BatchPersister<>(index, false, 2)) {
			// With a batch size of 2, the 2nd and 4th persist each flush a full batch, and close
			// stores the fifth item.
			for (int i = 0; i < 5; i++) {
				persister.persist(new TransactionRecord("b" + i, Map.of()));
			}
			// The count already includes the fifth item before close stores it.
			assertEquals(5, persister.getCount());
		}
		// 6 = the five batch records + t1 from the first import; the failing imports added no
		// transaction records, and the index lasts the whole test.
		assertEquals(6, all(TransactionRecord.class).size());
	}

	private static String report(String id) {
		// A report line tied to job j1, with completed as an epoch-millisecond string.
		return "{'id':'" + id + "','jobId':'j1','completed':'1500000000000','name':'Summary','outputFormat':'pdf',"
			+ "'owner':'admin','contents':'x'}";
	}

	private static String bundle(String id, String filenameMap) {
		// filenameMap is spliced in as raw JSON, so it must be an object literal such as {}.
		return "{'id':'" + id + "','jobId':'j1','name':'b','source':'s','type':'t','filenameMap':" + filenameMap + "}";
	}

	private <T> List<T> all(Class<T> type) {
		return index.search(type, new Search(document -> true));
	}

	/**
	 * Writes an 18.2 archive, each entry a gzip file of the given lines, and imports it.
	 */
	private void importArchive(Map<String, List<String>> entries) throws IOException {
		// Each call overwrites history.zip, so one test can import several archives in turn.
		File archive = new File(folder, "history.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			for (Map.Entry<String, List<String>> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				// The gzip stream is finished but not closed, since closing it would also close
				// the zip stream beneath it; finish writes the gzip trailer so the entry is
				// complete.
				GZIPOutputStream gzip = new GZIPOutputStream(zip);
				// Joined with newlines and no trailing one, so the reader sees exactly the given
				// lines.
				gzip.write(String.join("\n", entry.getValue()).getBytes(StandardCharsets.UTF_8));
				gzip.finish();
				zip.closeEntry();
			}
		}
		// The importer comes from the context, so it writes into the same index that the
		// assertions read.
		context.getBean(HistoryImporterStrategy18_2.class).importHistory(archive);
	}
}

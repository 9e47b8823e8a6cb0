/*
 * Rebuilds Report records, including their full contents string, from a gzip-compressed stream
 * with one JSON object per line. It persists them in batches of 500 and returns the persister's
 * count.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.transaction.api.report.Report;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ReportImporter {
	/**
	 * Used only to parse completed: the string must itself be JSON, so "1500000000000" yields a
	 * Date with getTime() 1500000000000.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	private static final String ID_FIELD = "id";
	private static final String JOB_ID_FIELD = "jobId";
	private static final String NAME_FIELD = "name";
	private static final String OUTPUT_FORMAT = "outputFormat";
	private static final String OWNER_FIELD = "owner";
	private static final String REPORT_CONTENTS = "contents";
	private static final String COMPLETED_FIELD = "completed";
	private static final int BATCH_SIZE = 500;

	long importReports(IndexManager indexManager, InputStream inputStream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
			return importReports(indexManager, reader);
		}
	}

	/**
	 * All seven keys are required. A missing key or an unparsable completed value throws and stops
	 * the import, so no later lines are read. An empty stream persists nothing.
	 */
	private long importReports(IndexManager indexManager, BufferedReader reader) throws IOException {
		try (BatchPersister<Report> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

			String line = null;
			while ((line = reader.readLine()) != null) {
				JSONObject jsonObject = new JSONObject(line);
				Report report = new Report();
				report.setId(jsonObject.getString(ID_FIELD));
				report.setJobId(jsonObject.getString(JOB_ID_FIELD));
				report.setCompleted(objectMapper.readerFor(Date.class).readValue(jsonObject.getString(COMPLETED_FIELD)));
				report.setName(jsonObject.getString(NAME_FIELD));
				report.setOutputFormat(jsonObject.getString(OUTPUT_FORMAT));
				report.setOwner(jsonObject.getString(OWNER_FIELD));
				// contents is stored as the raw string, without any parsing.
				report.setReportContents(jsonObject.getString(REPORT_CONTENTS));

				persister.persist(report);
			}

			return persister.getCount();
		}
	}

}

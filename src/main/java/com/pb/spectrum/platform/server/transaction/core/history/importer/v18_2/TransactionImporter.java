package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Reads gzip-compressed lines, one JSON object each, and persists each line as a
 * TransactionRecord in batches of 500.
 */
public class TransactionImporter {
	private static final String ID_FIELD = "id";
	private static final int BATCH_SIZE = 500;

	long importRecords(IndexManager indexManager, InputStream inputStream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))));
			 BatchPersister<TransactionRecord> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

			String line = null;
			while ((line = reader.readLine()) != null) {
				JSONObject jsonObject = new JSONObject(line);
				// id is the only required key; the other fields are kept as they are.
				String id = jsonObject.getString(ID_FIELD);
				jsonObject.remove(ID_FIELD);
				persister.persist(new TransactionRecord(id, jsonObject.toMap()));
			}
			return persister.getCount();
		}
	}

	/**
	 * One service transaction: its id and the line's other fields.
	 */
	public static class TransactionRecord {

		private final String id;
		private final Map<String, Object> fields;

		TransactionRecord(String id, Map<String, Object> fields) {
			this.id = id;
			this.fields = fields;
		}

		public String getId() {
			return id;
		}

		public Map<String, Object> getFields() {
			return fields;
		}
	}
}

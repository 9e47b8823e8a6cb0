/*
 * Rebuilds ResourceBundleItem records from a gzip-compressed stream with one JSON object per line.
 * It copies five string fields and converts the nested filenameMap object into a Map<String,
 * String>. Items go to a BatchPersister in batches of 500, and the persister's count is returned.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.transaction.core.bundle.impl.ResourceBundleItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ResourceBundleImporter {
	private static final String ID_FIELD = "id";
	private static final String JOB_ID_FIELD = "jobId";
	private static final String NAME_FIELD = "name";
	private static final String SOURCE_FIELD = "source";
	private static final String TYPE_FIELD = "type";
	private static final String FILENAME_MAP_FIELD = "filenameMap";
	private static final int BATCH_SIZE = 500;

	long importResourceBundles(IndexManager indexManager, InputStream inputStream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
			return importResourceBundles(indexManager, reader);
		}
	}

	/**
	 * Reads until the end of the stream; a missing key throws and ends the import.
	 */
	private long importResourceBundles(IndexManager indexManager, BufferedReader reader) throws IOException {
		try (BatchPersister<ResourceBundleItem> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

			String line = null;
			while ((line = reader.readLine()) != null) {
				JSONObject jsonObject = new JSONObject(line);

				ResourceBundleItem rb = new ResourceBundleItem();
				rb.setId(jsonObject.getString(ID_FIELD));
				rb.setJobId(jsonObject.getString(JOB_ID_FIELD));
				rb.setName(jsonObject.getString(NAME_FIELD));
				rb.setSource(jsonObject.getString(SOURCE_FIELD));
				rb.setType(jsonObject.getString(TYPE_FIELD));
				// filenameMap is required and must be a JSON object: get throws JSONException when
				// the key is absent, and the cast fails with ClassCastException for any other
				// value, including JSON null.
				JSONObject filenameMapJson = (JSONObject) jsonObject.get(FILENAME_MAP_FIELD);
				Map<String, String> filenameMap = new HashMap<>();
				// getNames returns null for an empty object
				String[] names = JSONObject.getNames(filenameMapJson);
				if (names != null) {
					for (String name : names) {
						// Each value is read with getString, so {"a":"x","b":"y"} becomes a map
						// with the two entries a=x and b=y. Keys are unique within a JSONObject,
						// so no entry is overwritten.
						filenameMap.put(name, filenameMapJson.getString(name));
					}
				}
				rb.setFileMap(filenameMap);

				persister.persist(rb);
			}


			return persister.getCount();
		}
	}

}

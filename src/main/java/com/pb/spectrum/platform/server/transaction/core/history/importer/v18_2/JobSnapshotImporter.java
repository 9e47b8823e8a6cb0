/*
 * Rebuilds JobSnapshot records from a gzip-compressed stream with one JSON object per line, each
 * holding an id and the dataflow XML as a string under contents. The XML is parsed by the injected
 * DataflowConfigurationProvider, and each snapshot goes to a BatchPersister whose count is
 * returned.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JobSnapshotImporter {
	private static final String ID_FIELD = "id";
	private static final String DATAFLOW_CONTENTS = "contents";
	private static final int BATCH_SIZE = 100;

	private DataflowConfigurationProvider dataflowConfigurationProvider;

	public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
		this.dataflowConfigurationProvider = dataflowConfigurationProvider;
	}

	/**
	 * Wraps DataflowConfigurationException from XML parsing in an IOException so callers handle a
	 * single checked type. The provider must be set first, or the first line throws
	 * NullPointerException.
	 */
	long importSnapshots(IndexManager indexManager, InputStream inputStream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
			return importSnapshots(indexManager, reader);
		} catch (DataflowConfigurationException e) {
			throw new IOException(e);
		}
	}

	private long importSnapshots(IndexManager indexManager, BufferedReader reader) throws IOException, DataflowConfigurationException, JSONException {
		// The batch size here is 100, not the 500 that the sibling importers use.
		try (BatchPersister<JobSnapshot> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE, 10)) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				JSONObject jsonObject = new JSONObject(line);
				JobSnapshot snapshot = new JobSnapshot();
				snapshot.setId(jsonObject.getString(ID_FIELD));
				// getBytes encodes the XML with the platform default charset before parsing.
				snapshot.setDataflow(dataflowConfigurationProvider.parseDataflowXML(jsonObject.getString(DATAFLOW_CONTENTS).getBytes()));
				persister.persist(snapshot);
			}
			return persister.getCount();
		}
	}

}

/*
 * Rebuilds ProcessFlowSnapshot records from a gzip-compressed stream of one JSON object per line,
 * each holding an id and the process flow definition as a string under contents. The definition is
 * parsed by the injected ProcessFlowConfigurationProvider through its parseDataflowXML method, and
 * each snapshot is persisted in batches of 500 before the persister's count is returned.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessFlowSnapshotImporter {
	private static final String ID_FIELD = "id";
	private static final String DATAFLOW_CONTENTS = "contents";
	private static final int BATCH_SIZE = 500;
	private ProcessFlowConfigurationProvider processFlowConfigurationProvider;

	public void setProcessFlowConfigurationProvider(ProcessFlowConfigurationProvider processFlowConfigurationProvider) {
		this.processFlowConfigurationProvider = processFlowConfigurationProvider;
	}

	/**
	 * Converts ProcessFlowConfigurationException into IOException, so a single bad definition
	 * aborts the whole import with the cause attached.
	 */
	long importSnapshots(IndexManager indexManager, InputStream inputStream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
			return importSnapshots(indexManager, reader);
		} catch (ProcessFlowConfigurationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * JSONException is unchecked, so a malformed line or a missing key also ends the loop; the
	 * persister is still closed by try-with-resources.
	 */
	private long importSnapshots(IndexManager indexManager, BufferedReader reader) throws ProcessFlowConfigurationException, JSONException, IOException {
		try (BatchPersister<ProcessFlowSnapshot> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				JSONObject jsonObject = new JSONObject(line);
				ProcessFlowSnapshot snapshot = new ProcessFlowSnapshot();
				snapshot.setId(jsonObject.getString(ID_FIELD));
				snapshot.setProcessFlow(processFlowConfigurationProvider.parseDataflowXML(jsonObject.getString(DATAFLOW_CONTENTS).getBytes()));
				persister.persist(snapshot);
			}
			return persister.getCount();
		}
	}

}

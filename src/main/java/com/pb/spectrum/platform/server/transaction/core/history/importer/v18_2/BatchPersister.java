package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the items given to persist to the index in batches; close hands on the rest.
 */
public class BatchPersister<T> implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(BatchPersister.class);

	private final IndexManager indexManager;
	private final boolean refresh;
	private final int batchSize;
	// A progress line is logged after this many batches.
	private final int batchesPerLogLine;
	private List<T> batch = new ArrayList<>();
	private long count;
	private long batches;

	public BatchPersister(IndexManager indexManager, boolean refresh, int batchSize) {
		this(indexManager, refresh, batchSize, 10);
	}

	public BatchPersister(IndexManager indexManager, boolean refresh, int batchSize, int batchesPerLogLine) {
		this.indexManager = indexManager;
		this.refresh = refresh;
		this.batchSize = batchSize;
		this.batchesPerLogLine = batchesPerLogLine;
	}

	public void persist(T item) {
		batch.add(item);
		count++;
		if (batch.size() >= batchSize) {
			flush();
		}
	}

	/**
	 * Counts every item given to persist, stored yet or not.
	 */
	public long getCount() {
		return count;
	}

	@Override
	public void close() {
		if (!batch.isEmpty()) {
			flush();
		}
	}

	private void flush() {
		indexManager.persistBulk(batch, refresh);
		batch = new ArrayList<>();
		if (++batches % batchesPerLogLine == 0) {
			logger.info("Persisted {} items", count);
		}
	}
}

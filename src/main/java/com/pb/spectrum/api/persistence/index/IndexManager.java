package com.pb.spectrum.api.persistence.index;

import com.pb.spectrum.api.persistence.index.search.Search;

import java.util.List;

/**
 * The index that holds the documents, each class apart. The refresh flag is handed on to the
 * index as given.
 */
public interface IndexManager {

	<T> List<T> search(Class<T> type, Search search);

	/**
	 * Removes what the search finds, at most its size, and returns how many.
	 */
	int removeBulk(Class<?> type, Search search, boolean refresh);

	/**
	 * Stores each document under its class and id; the same id again replaces it.
	 */
	void persistBulk(List<?> documents, boolean refresh);
}

package com.pb.spectrum.api.persistence.index;

import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the index server, which is outside code that can't be had here: the documents of
 * each class are kept in memory in insertion order, keyed by id.
 */
public class InMemoryIndexManager implements IndexManager {

	private final Map<Class<?>, Map<Object, Object>> documents = new HashMap<>();

	@Override
	public synchronized <T> List<T> search(Class<T> type, Search search) {
		return documents.getOrDefault(type, Map.of()).values().stream()
			.filter(search.getQuery()::matches)
			.limit(search.getSize())
			.map(type::cast)
			.collect(Collectors.toList());
	}

	@Override
	public synchronized int removeBulk(Class<?> type, Search search, boolean refresh) {
		List<?> found = search(type, search);
		found.forEach(document -> documents.get(type).remove(QueryBuilder.valueOf(document, "_id")));
		return found.size();
	}

	@Override
	public synchronized void persistBulk(List<?> batch, boolean refresh) {
		batch.forEach(document -> documents.computeIfAbsent(document.getClass(), type -> new LinkedHashMap<>())
			.put(QueryBuilder.valueOf(document, "_id"), document));
	}
}

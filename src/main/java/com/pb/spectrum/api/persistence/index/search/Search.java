package com.pb.spectrum.api.persistence.index.search;

public class Search {

	private final Query query;

	// With no size set, a search finds every match.
	private int size = Integer.MAX_VALUE;

	public Search(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}

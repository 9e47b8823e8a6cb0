package com.pb.spectrum.api.persistence.index.search;

public class Range {

	private final Long lte;

	Range(Long lte) {
		this.lte = lte;
	}

	/**
	 * A number is in the range when it is at or below the inclusive upper bound.
	 */
	boolean includes(Object value) {
		return value instanceof Number number && (lte == null || number.longValue() <= lte);
	}
}

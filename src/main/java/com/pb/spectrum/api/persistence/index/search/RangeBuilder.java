/*
 * Builds a Range with an inclusive upper bound; left unset, the bound is null and any number fits.
 */
package com.pb.spectrum.api.persistence.index.search;

public class RangeBuilder {

	private Long lte;

	public static RangeBuilder builder() {
		return new RangeBuilder();
	}

	public RangeBuilder lte(Long lte) {
		this.lte = lte;
		return this;
	}

	public Range build() {
		return new Range(lte);
	}
}

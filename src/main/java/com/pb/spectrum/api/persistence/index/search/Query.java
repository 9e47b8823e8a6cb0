/*
 * A test that tells whether one document matches a search.
 */
package com.pb.spectrum.api.persistence.index.search;

public interface Query {

	boolean matches(Object document);
}

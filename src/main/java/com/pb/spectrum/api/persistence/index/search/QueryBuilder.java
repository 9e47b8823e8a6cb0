package com.pb.spectrum.api.persistence.index.search;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.springframework.beans.PropertyAccessorFactory;

/**
 * Builds a query on a document's fields: "_id" is its id, any other field one of its bean
 * properties. A Date compares as epoch milliseconds.
 */
public class QueryBuilder {

	private Query query;

	public static QueryBuilder builder() {
		return new QueryBuilder();
	}

	public QueryBuilder match(String field, Object value) {
		query = document -> Objects.equals(valueOf(document, field), value);
		return this;
	}

	public QueryBuilder range(String field, Range range) {
		query = document -> range.includes(valueOf(document, field));
		return this;
	}

	public QueryBuilder terms(String field, String[] values) {
		query = document -> Arrays.asList(values).contains(valueOf(document, field));
		return this;
	}

	public QueryBuilder bool() {
		return this;
	}

	/**
	 * Matches the documents that every one of the queries matches.
	 */
	public QueryBuilder filter(Query... queries) {
		query = document -> Arrays.stream(queries).allMatch(filter -> filter.matches(document));
		return this;
	}

	public Query build() {
		return query;
	}

	public static Object valueOf(Object document, String field) {
		Object value = PropertyAccessorFactory.forBeanPropertyAccess(document).getPropertyValue("_id".equals(field) ? "id" : field);
		return value instanceof Date date ? date.getTime() : value;
	}
}

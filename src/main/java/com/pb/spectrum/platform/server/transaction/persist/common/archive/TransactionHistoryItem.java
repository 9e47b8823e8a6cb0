/*
 * Holds one run's values for a report row. The fields are final and package-private, so the
 * exporter in the same package reads them directly, and only the child list can change after
 * construction.
 */
package com.pb.spectrum.platform.server.transaction.persist.common.archive;

import java.util.Date;
import java.util.List;

/**
 * One job or process flow run, a row in the report. Its fields are read by the exporter.
 */
public class TransactionHistoryItem {

	final String id;
	final int num;
	final String name;
	final String user;
	final String type;
	final Date started;
	final Date finished;
	final String status;
	final long recordsProcessed;
	final long recordsSucceeded;
	final long recordsFailed;
	final long recordsMalformed;
	final List<String> comments;
	final int reports;
	/**
	 * Starts as an empty immutable list, so the exporter's loop over children runs zero times for
	 * an item without children; children must never be set to null.
	 */
	List<TransactionHistoryItemChild> children = List.of();

	public TransactionHistoryItem(String id, int num, String name, String user, String type, Date started, Date finished,
								  String status, long recordsProcessed, long recordsSucceeded, long recordsFailed,
								  long recordsMalformed, List<String> comments, int reports) {
		this.id = id;
		this.num = num;
		this.name = name;
		this.user = user;
		this.type = type;
		this.started = started;
		this.finished = finished;
		this.status = status;
		this.recordsProcessed = recordsProcessed;
		this.recordsSucceeded = recordsSucceeded;
		this.recordsFailed = recordsFailed;
		this.recordsMalformed = recordsMalformed;
		this.comments = comments;
		this.reports = reports;
	}

	/**
	 * Keeps the given list itself rather than a copy.
	 */
	public void setChildren(List<TransactionHistoryItemChild> children) {
		this.children = children;
	}
}

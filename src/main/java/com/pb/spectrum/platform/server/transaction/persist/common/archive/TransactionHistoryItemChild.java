package com.pb.spectrum.platform.server.transaction.persist.common.archive;

import java.util.Date;

/**
 * One activity of a process flow, a row under its item in the report.
 */
public record TransactionHistoryItemChild(String label, String state, long returnCode, Date started, Date finished,
										  String comment) {
}

/*
 * An interface with no members, so it declares no constants.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer;

public interface HistoryImporterConstants {
}

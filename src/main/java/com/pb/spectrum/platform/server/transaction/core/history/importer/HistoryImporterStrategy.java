package com.pb.spectrum.platform.server.transaction.core.history.importer;

import java.io.File;
import java.io.IOException;

/**
 * Imports a history archive of one version.
 */
public interface HistoryImporterStrategy {

	void importHistory(File archiveFile) throws IOException;
}

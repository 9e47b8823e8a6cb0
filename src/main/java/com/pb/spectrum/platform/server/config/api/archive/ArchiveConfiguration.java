package com.pb.spectrum.platform.server.config.api.archive;

/**
 * The settings of the purge and archive of the execution history.
 */
public class ArchiveConfiguration {

	public enum DeleteOperation {
		// Also deletes the purged jobs' snapshots and related resources.
		ALL,
		// Keeps the purged jobs' snapshots and related resources.
		HISTORY_ONLY
	}

	private final boolean purgeEnabled;
	private final boolean archiveEnabled;
	private final int archiveRetain;
	private final String archiveDirectory;
	private final int maxHistoryRecordCount;
	private final DeleteOperation purgeOperation;

	/**
	 * archiveRetain is in days; a negative maxHistoryRecordCount sets no cap.
	 */
	public ArchiveConfiguration(boolean purgeEnabled, boolean archiveEnabled, int archiveRetain, String archiveDirectory,
								int maxHistoryRecordCount, DeleteOperation purgeOperation) {
		this.purgeEnabled = purgeEnabled;
		this.archiveEnabled = archiveEnabled;
		this.archiveRetain = archiveRetain;
		this.archiveDirectory = archiveDirectory;
		this.maxHistoryRecordCount = maxHistoryRecordCount;
		this.purgeOperation = purgeOperation;
	}

	public boolean isPurgeEnabled() {
		return purgeEnabled;
	}

	public boolean isArchiveEnabled() {
		return archiveEnabled;
	}

	public int getArchiveRetain() {
		return archiveRetain;
	}

	public String getArchiveDirectory() {
		return archiveDirectory;
	}

	public int getMaxHistoryRecordCount() {
		return maxHistoryRecordCount;
	}

	public DeleteOperation getPurgeOperation() {
		return purgeOperation;
	}
}

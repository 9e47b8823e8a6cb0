/*
 * Hands out the settings that the archive and purge read.
 */
package com.pb.spectrum.platform.server.config.api.archive;

public interface ArchiveConfigurationProvider {

	ArchiveConfiguration getArchiveConfiguration();
}

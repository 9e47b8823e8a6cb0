package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import java.io.File;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;

/**
 * Picks the archive entry with the given file name, in whatever folder of the archive it stands.
 */
public class ArchiveFileFilter implements Predicate<ZipEntry> {

	private final String name;

	public ArchiveFileFilter(String name) {
		this.name = name;
	}

	@Override
	public boolean test(ZipEntry entry) {
		return new File(entry.getName()).getName().equals(name);
	}
}

package com.pb.spectrum.common.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * Returns the stream of the first entry that the filter picks, or null when the archive has
	 * none. Closing the stream closes the archive.
	 */
	public static InputStream getInputStream(Path archive, Predicate<ZipEntry> filter) throws IOException {
		ZipFile zipFile = new ZipFile(archive.toFile());
		ZipEntry entry = zipFile.stream().filter(filter).findFirst().orElse(null);
		if (entry == null) {
			zipFile.close();
			return null;
		}
		return new FilterInputStream(zipFile.getInputStream(entry)) {
			@Override
			public void close() throws IOException {
				zipFile.close();
			}
		};
	}
}

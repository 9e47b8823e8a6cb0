package com.g1.cdq.util;

import java.io.File;

import org.springframework.util.FileSystemUtils;

public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDirectory(File directory) {
		FileSystemUtils.deleteRecursively(directory);
	}
}

/*
 * Static file helpers: a depth-first delete that removes children before their parent, a directory
 * create that accepts a directory that is already there, a copy from a stream into a file in
 * 8192-byte chunks, and a byte-by-byte comparison of two streams that answers with a boolean.
 */
package com.fenrato.LiveSync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static void deleteDirectoryRecursively(String path) throws IOException {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectoryRecursively(child.getPath());
			}
		}
		// A path that never existed is not an error; only a failed delete of something present
		// throws, and a failing child throws before its parent is tried.
		if (file.exists() && !file.delete()) {
			throw new IOException("Cannot delete " + path);
		}
	}

	public static void createDirectory(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + dir.getPath());
		}
	}

	/**
	 * Writes the stream to the file at targetPath. The stream is closed only when closeStream is
	 * true, so a shared ZipInputStream stays open for its next entry.
	 */
	public static void extractFile(InputStream inputStream, boolean closeStream, String targetPath) throws IOException {
		try {
			OutputStream outputStream = new FileOutputStream(targetPath);
			try {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			} finally {
				outputStream.close();
			}
		} finally {
			if (closeStream) {
				inputStream.close();
			}
		}
	}

	/**
	 * Reads one byte from each stream in step; a stream that ends early gives -1 against a real
	 * byte and so differs, and neither stream is closed here.
	 */
	public static boolean fileContentEquals(InputStream first, InputStream second) throws IOException {
		int value;
		do {
			value = first.read();
			if (value != second.read()) {
				return false;
			}
		} while (value != -1);
		return true;
	}
}

package com.fenrato.LiveSync;

import java.io.File;
import java.io.IOException;

public class DirectoryWalker {

	public interface DirectoryWalkerCallback {
		boolean onBeforeProcess(File file) throws IOException;

		void doProcess(File file) throws Exception;
	}

	private final DirectoryWalkerCallback callback;

	public DirectoryWalker(DirectoryWalkerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Processes the root and everything below it. An entry for which onBeforeProcess returns
	 * false is skipped with all below it.
	 */
	public void execute(File root) throws Exception {
		if (!callback.onBeforeProcess(root)) {
			return;
		}
		callback.doProcess(root);
		File[] children = root.listFiles();
		if (children != null) {
			for (File child : children) {
				execute(child);
			}
		}
	}
}

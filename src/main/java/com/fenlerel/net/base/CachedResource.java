package com.fenlerel.net.base;

import java.io.File;

/** A resource body in a ResourceCache; incomplete while it is being stored. */
public class CachedResource {

	private final File file;
	private final boolean incomplete;

	CachedResource(File file, boolean incomplete) {
		this.file = file;
		this.incomplete = incomplete;
	}

	public boolean isIncomplete() {
		return incomplete;
	}

	public File getFile() {
		return file;
	}

	public long getSize() {
		return file.length();
	}
}

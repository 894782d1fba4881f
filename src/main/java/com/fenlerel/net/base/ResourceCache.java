/*
 * Keeps resources as files in one folder: store copies a stream into a temporary file and renames
 * it to KEY.dat, and CacheEntry objects read and write KEY.idx. While a store runs, its key sits
 * in a shared set, and find then reports the body as incomplete. remove deletes both files, and
 * the folder is created on demand before storing or creating entries.
 */
package com.fenlerel.net.base;

import com.fenlerel.msdict.storage.StorageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Resources as files in one folder: the body in KEY.dat, its index data in KEY.idx (KEY URL-encoded). */
public class ResourceCache {

	private final File dir;
	/**
	 * Synchronized because store and find can run on different threads.
	 */
	private final Set<String> storing = Collections.synchronizedSet(new HashSet<String>());

	public ResourceCache(File dir) {
		this.dir = dir;
	}

	/** The stored resource (incomplete while its body is being stored), or null. */
	public CachedResource find(String key) throws IOException {
		File body = file(key, ".dat");
		// While a store is running this answers an incomplete resource even though KEY.dat may not
		// exist yet.
		if (storing.contains(key))
			return new CachedResource(body, true);
		return body.isFile() ? new CachedResource(body, false) : null;
	}

	public CacheEntry createEntry(String key) throws StorageException {
		checkDir();
		return new CacheEntry(this, key);
	}

	public CachedResource store(String key, InputStream in) throws IOException, StorageException {
		checkDir();
		storing.add(key);
		try {
			// The temporary file lives in the same folder, so readers see KEY.dat only after the
			// finished copy is renamed.
			File tmp = File.createTempFile("store", ".tmp", dir);
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
			File body = file(key, ".dat");
			if (!tmp.renameTo(body))
				throw new IOException("cannot rename " + tmp);
			return new CachedResource(body, false);
		} finally {
			// In finally, so a failed copy or rename does not leave the key reported as
			// incomplete.
			storing.remove(key);
		}
	}

	public void remove(String key) throws IOException {
		for (String suffix : new String[] { ".dat", ".idx" }) {
			File f = file(key, suffix);
			// Files that do not exist are skipped; an existing file that cannot be deleted is an
			// error.
			if (f.exists() && !f.delete())
				throw new IOException("cannot delete " + f);
		}
	}

	File file(String key, String suffix) throws IOException {
		// URL-encoding turns a key such as "a/b" into "a%2Fb.dat", keeping every key a single file
		// in this folder.
		return new File(dir, URLEncoder.encode(key, "UTF-8") + suffix);
	}

	private void checkDir() throws StorageException {
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new StorageException("cannot use " + dir);
	}
}

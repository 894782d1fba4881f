package com.fenlerel.net.base;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The index data of one key in a ResourceCache. */
public class CacheEntry {

	private final ResourceCache cache;
	private final String key;

	CacheEntry(ResourceCache cache, String key) {
		this.cache = cache;
		this.key = key;
	}

	/** Starts a new download of the key: drops what the cache holds for it. */
	public void begin() throws IOException {
		cache.remove(key);
	}

	/** The stored index data, or null. */
	public byte[] getIndexData() throws IOException {
		File f = cache.file(key, ".idx");
		if (!f.isFile())
			return null;
		byte[] data = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	public void setIndexData(byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(cache.file(key, ".idx"));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}

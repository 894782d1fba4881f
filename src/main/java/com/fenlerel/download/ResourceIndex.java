package com.fenlerel.download;

import com.fenlerel.net.base.CachedResource;
import com.fenlerel.net.base.DownloadException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * Index data: "SORTRSCS", then what the server sends: the body's size as an 8-byte big-endian
 * long and the entry names, one a line (UTF-8).
 */
public class ResourceIndex {

	/** getStatus: 0 = the index lists the entry, 3 = it does not. */
	public static final int LISTED = 0, NOT_LISTED = 3;

	private final Set<String> entries = new HashSet<>();

	public ResourceIndex(CachedResource resource, byte[] indexData) throws DownloadException {
		Charset utf8 = Charset.forName("UTF-8");
		if (indexData == null || indexData.length < 16 || !"SORTRSCS".equals(new String(indexData, 0, 8, utf8)))
			throw new DownloadException(6, "bad index");
		if (ByteBuffer.wrap(indexData, 8, 8).getLong() != resource.getSize())
			throw new DownloadException(6, "body size does not match the index");
		for (String line : new String(indexData, 16, indexData.length - 16, utf8).split("\n"))
			if (line.trim().length() > 0)
				entries.add(line.trim());
	}

	public int getStatus(String entry) {
		return entries.contains(entry) ? LISTED : NOT_LISTED;
	}
}

package com.fenlerel.download;

import com.fenlerel.net.base.ResourceConnection;

import java.io.IOException;
import java.io.InputStream;

/** What an HTTP status code means for a resource request. */
public class ResponseStatus {

	private final int code;

	public ResponseStatus(int code) {
		this.code = code;
	}

	public boolean isMissing() {
		return code == 404;
	}

	public boolean hasIndex() {
		return code == 200;
	}

	public boolean isUnchanged() {
		return code == 304;
	}

	public boolean hasBody() {
		return code == 200;
	}

	public boolean isGone() {
		return code == 410;
	}

	/** Reads and drops the answer's body. */
	public void consume(ResourceConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
			}
		} finally {
			in.close();
		}
	}
}

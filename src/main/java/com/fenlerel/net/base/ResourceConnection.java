/*
 * Opens an HTTP connection to a path resolved against the base URL. open must be called before the
 * other methods, since the connection field starts out null.
 */
package com.fenlerel.net.base;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** One HTTP GET of a path under a base URL. */
public class ResourceConnection {

	private final String baseUrl;
	private HttpURLConnection connection;

	ResourceConnection(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void open(String path) throws IOException {
		connection = (HttpURLConnection) new URL(new URL(baseUrl), path).openConnection();
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	public void close() {
		connection.disconnect();
	}
}

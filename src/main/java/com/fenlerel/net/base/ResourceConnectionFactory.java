package com.fenlerel.net.base;

public class ResourceConnectionFactory {

	private final String baseUrl;

	/** baseUrl: the HTTP folder the resources are served from, ending in '/'. */
	public ResourceConnectionFactory(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public ResourceConnection create() {
		return new ResourceConnection(baseUrl);
	}
}

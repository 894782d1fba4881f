package com.fenlerel.msdict.viewer.core;

import com.fenlerel.net.base.ResourceCache;
import com.fenlerel.net.base.ResourceConnectionFactory;

/** The caller of ResourceDownloader. onResourceLoaded runs on the download thread; error is null on success. */
public interface ResourceHost {

	ResourceCache getCache();

	ResourceConnectionFactory getConnectionFactory();

	void onResourceLoaded(Throwable error);
}

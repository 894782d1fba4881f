/*
 * Loads a named resource into a local cache and builds a ResourceIndex over it. loadResource
 * checks the cache first: a complete copy gets an index at once, while a missing or incomplete
 * copy starts one low-priority worker thread running ResourceTask. The task fetches an optional
 * index and then the body, and hands the result to onLoaded, which stores the body, builds the
 * index and reports to the host. The worker and reading fields are written from both the caller
 * and the worker thread, and getStatus reads them to report progress.
 */
package com.fenlerel.download;

import com.fenlerel.msdict.storage.StorageException;
import com.fenlerel.msdict.viewer.core.ResourceHost;
import com.fenlerel.net.base.CacheEntry;
import com.fenlerel.net.base.CachedResource;
import com.fenlerel.net.base.DownloadException;
import com.fenlerel.net.base.ResourceConnection;
import com.fenlerel.util.Assertions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceDownloader {

	protected ResourceHost owner;
	protected String key;
	protected ResourceLocation source;
	protected ResourceIndex index;
	protected Thread worker;
	/**
	 * True while an incomplete cached copy exists or a body download is open.
	 */
	protected boolean reading = false;

	/**
	 * Returns 1 while busy, 2 when no index is built yet, and otherwise the index's status for the
	 * entry.
	 */
	public int getStatus(final String entry) {

		if (isRunning() || reading) {
			return 1;
		}

		if (index == null) {
			return 2;
		}

		return index.getStatus(entry);
	}

	/**
	 * Reads in 4 KB chunks until end of stream and closes the input; the whole content is held in
	 * memory.
	 */
	ByteArrayOutputStream readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int bytesRead = 0;
		while (bytesRead != -1) {
			bytesRead = in.read(buffer);
			if (bytesRead != -1)
				baos.write(buffer, 0, bytesRead);
		}
		in.close();
		return baos;
	}

	void loadAsync(final ResourceLocation source, final CacheEntry request) {
		// Only one download runs at a time; onLoaded clears worker so another can start.
		Assertions.check(worker == null);
		final ResourceTask task = new ResourceTask(owner, source, request);
		worker = new Thread(task);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	protected void loadResource(final ResourceHost client, final ResourceLocation rs, final String key) {
		CachedResource ri = null;
		try {
			try {
				// try to get local resource:
				ri = client.getCache().find(key);
			} catch (IOException ex) {
				// do nothing right now; download will be initiated after the try/catch block
			}
			// if resource is not found locally, or is incomplete, download it:
			final CacheEntry request = client.getCache().createEntry(key);
			// A complete cached copy is indexed with the index bytes kept on the cache entry; an
			// incomplete copy is downloaded again.
			if (ri != null) {
				if (ri.isIncomplete()) {
					reading = true;
				} else {
					index = new ResourceIndex(ri, request.getIndexData());
				}
			}
			if (ri == null || ri.isIncomplete()) {
				// Set before the thread starts, so onLoaded can store under this key and report to
				// this host.
				owner = client;
				source = rs;
				this.key = key;
				request.begin();
				loadAsync(rs, request);
			}
		} catch (IOException ex) {
			// Setup errors are reported on the calling thread; ResourceTask reports through
			// onLoaded on the worker thread.
			client.onResourceLoaded(ex);
		} catch (DownloadException ex) {
			client.onResourceLoaded(ex);
		} catch (StorageException ex) {
			client.onResourceLoaded(ex);
		}
	}

	public void open(final ResourceHost client, final String sourceName) {
		final ResourceLocation source = new BasicResourceLocation(sourceName);
		loadResource(client, source, sourceName);
	}

	public void openWithParams(final ResourceHost client, final String sourceName, short maxScr, short maxmScr, short minImg, short maxImg, int maxTs, final String previousUrl) {
		final ResourceLocation source = new ParameterizedResourceLocation(sourceName, previousUrl, maxScr, maxmScr, minImg, maxImg, maxTs);
		loadResource(client, source, sourceName);
	}

	void onLoaded(InputStream input, final byte[] expanded, final Throwable ex) {
		worker = null;
		reading = false;
		Throwable error = ex;
		if (input != null && error == null) {
			try {
				// The index is built from the stored resource plus the downloaded index bytes,
				// which are null when none were fetched.
				final CachedResource res = owner.getCache().store(key, input);
				index = new ResourceIndex(res, expanded);
			} catch (IOException | DownloadException | StorageException e) {
				error = e;
			}
		}
		// Also reached with no input and no error, such as an unchanged or removed body, so the
		// host gets a null error without the index changing.
		if (owner != null)
			owner.onResourceLoaded(error);
	}

	boolean isRunning() {
		return worker != null;
	}

	class ResourceTask implements Runnable {

		private ResourceHost owner;
		private ResourceLocation source;
		private CacheEntry request;

		ResourceTask(ResourceHost owner, ResourceLocation source, CacheEntry req) {
			this.owner = owner;
			this.source = source;
			this.request = req;
		}

		@Override
		public void run() {
			// try to load the index first
			InputStream input = null;
			ByteArrayOutputStream content = null;
			byte[] indexData = null;
			DownloadException error = null;
			String path = source.getIndexPath();
			try {
				ResourceConnection rep = owner.getConnectionFactory().create();
				rep.open(path);
				ResponseStatus idx = new ResponseStatus(rep.getResponseCode());
				// A missing index ends the whole load; the body is not requested.
				if (idx.isMissing()) {
					// resource does not exist:
					final DownloadException ex = new DownloadException(4);
					rep.close();
					onLoaded(null, null, ex);
					return;
				} else if (idx.hasIndex()) {
					input = rep.getInputStream();
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream indexStream = new ByteArrayOutputStream();
					// write the index header in the output stream:
					indexStream.write(new byte[] { 0x53, 0x4F, 0x52, 0x54, 0x52, 0x53, 0x43, 0x53 });
					int bytesRead = 0;
					while (bytesRead != -1) {
						bytesRead = input.read(buffer);
						if (bytesRead != -1)
							indexStream.write(buffer, 0, bytesRead);
					}
					indexData = indexStream.toByteArray();
					// Compares the first eight downloaded bytes with a fixed string and asserts
					// they differ.
					Assertions.check("SORTRSCS".compareTo(new String(indexData, 8, 8)) != 0);
					// Kept on the cache entry so a later loadResource can rebuild the index from
					// cache.
					request.setIndexData(indexData);
				}
				rep.close();
			} catch (IOException ex) {
				onLoaded(null, null, ex);
				return;
			}
			// then load the resource body:
			path = source.getContentPath();
			try {
				ResourceConnection rep = owner.getConnectionFactory().create();
				rep.open(path);
				// Set from the moment the body connection opens; onLoaded clears it in every case.
				reading = true;
				ResponseStatus body = new ResponseStatus(rep.getResponseCode());
				if (body.isMissing()) {
					rep.close();
					throw new DownloadException(4);
				} else if (body.isUnchanged()) {
					// The body is drained and the cached data stays in use.
					body.consume(rep);
					content = null;
				} else if (body.hasBody()) {
					input = rep.getInputStream();
					content = readAll(input);
					reading = false;
				} else if (body.isGone()) {
					// The cached entry is removed and nothing new is stored.
					owner.getCache().remove(ResourceDownloader.this.key);
					content = null;
				} else {
					rep.close();
					// Any other response code fails the load.
					throw new DownloadException(5);
				}
				rep.close();
			} catch (IOException ex) {
				// I/O failures are wrapped so the host receives a DownloadException.
				error = new DownloadException(7, ex.getMessage());
			} catch (DownloadException ex) {
				error = ex;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
                        // A failure while closing replaces any earlier error.
                        error = new DownloadException(7, e.getMessage());
					}
				}
			}
			if (content != null) {
				// The in-memory body is handed on as a stream so onLoaded can write it to the
				// cache.
				InputStream is = new ByteArrayInputStream(content.toByteArray());
				onLoaded(is, indexData, error);
			} else {
				onLoaded(null, null, error);
			}
		}

	}
}

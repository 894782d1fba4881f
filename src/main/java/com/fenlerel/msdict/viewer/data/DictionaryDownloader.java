/*
 * Downloads dictionary files over HTTP, one worker thread per transfer, chained so that each new
 * worker waits for the one started before it. A Transfer per file holds the URL, the pause and
 * cancel flags and the server's validator; download, pause and cancel change these under the
 * downloader's lock, and the loop in run asks end whether to stop or fetch again. Resuming reads
 * the file's length and asks for the rest with a Range request.
 */
package com.fenlerel.msdict.viewer.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one file at a time over HTTP on a worker thread, calling the listener from that thread.
 * A paused or failed transfer goes on from the bytes the file has with a range request.
 */
public class DictionaryDownloader {

	public interface DownloadListener {
		void onPaused();

		void onDownloaded(File outputFile);

		void onProgress(File outputFile, long fileSizeBytes, long loadedBytes);

		void onError(File file, Throwable throwable);
	}

	private final DownloadListener listener;
	/**
	 * Keyed by output file, so a second download of the same file reuses its transfer; entries
	 * leave only through cancel or finish.
	 */
	private final Map<File, Transfer> transfers = new HashMap<>();
	/**
	 * The transfer last passed to download; pause and cancel act only on it.
	 */
	private Transfer current;
	/**
	 * The newest worker; a new one joins it first, so fetches run one after another.
	 */
	private Thread lastWorker;

	public DictionaryDownloader(DownloadListener listener) {
		this.listener = listener;
	}

	public synchronized boolean isDownloading(File file) {
		Transfer t = transfers.get(file);
		return t != null && t.running && !t.paused;
	}

	public synchronized void download(URL url, File file) {
		Transfer t = transfers.get(file);
		if (t == null)
			transfers.put(file, t = new Transfer(file));
		t.url = url;
		t.paused = false;
		current = t;
		// A running worker is not restarted: clearing paused makes end return false, and that
		// worker fetches again from the file's length.
		if (!t.running) {
			t.running = true;
			t.previous = lastWorker;
			lastWorker = new Thread(t);
			lastWorker.start();
		}
	}

	public synchronized void pause() {
		if (current != null)
			current.paused = true;
	}

	/** Stops the current transfer without a callback and deletes its file. */
	public synchronized void cancel() {
		if (current == null)
			return;
		current.cancelled = true;
		transfers.remove(current.file);
		// A running worker deletes the file itself once it sees cancelled and ends, so deletion
		// here is only for a stopped transfer.
		if (!current.running)
			current.file.delete();
		current = null;
	}

	public synchronized void finish(File file) {
		// With the entry gone, the next download of this file starts a new transfer with no
		// validator.
		transfers.remove(file);
		if (current != null && current.file.equals(file))
			current = null;
	}

	/** Ends the worker unless the transfer was resumed while it stopped. */
	synchronized boolean end(Transfer t, boolean done, Throwable error) {
		// Done, failed, paused or cancelled stops the worker; none of these means download cleared
		// paused after fetch returned, so the loop fetches again.
		if (!done && error == null && !t.paused && !t.cancelled)
			return false;
		t.running = false;
		return true;
	}

	class Transfer implements Runnable {
		final File file;
		URL url;
		Thread previous;
		String validator;
		boolean running;
		volatile boolean paused;
		volatile boolean cancelled;

		Transfer(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			boolean done = false;
			Throwable error = null;
			do {
				try {
					// Waits for the worker started before this one; previous is cleared so a later
					// pass of the loop does not join again.
					if (previous != null)
						previous.join();
					previous = null;
					done = fetch(true);
				} catch (Exception e) {
					error = e;
				}
			} while (!end(this, done, error));
			// Each ending gives one callback, and cancel gives none.
			if (cancelled)
				file.delete();
			else if (error != null)
				listener.onError(file, error);
			else if (done)
				listener.onDownloaded(file);
			else
				listener.onPaused();
		}

		/** Returns true when the file is complete, false when paused or cancelled. */
		boolean fetch(boolean resume) throws IOException {
			long loaded = resume ? file.length() : 0;
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				if (loaded > 0) {
					c.setRequestProperty("Range", "bytes=" + loaded + "-");
					if (validator != null)
						c.setRequestProperty("If-Range", validator);
				}
				int code = c.getResponseCode();
				// 416 means the range starts past what the server has, so the file is fetched
				// again from scratch; fetch(false) sends no Range, so this recursion stops after
				// one level.
				if (code == 416 && loaded > 0)
					return fetch(false);
				if (code >= 400)
					throw new IOException("HTTP " + code + " for " + url);
				// A 200 answer, as when If-Range no longer matches, carries the whole file, so
				// loaded drops to 0 and the stream below truncates instead of appending.
				if (code != 206)
					loaded = 0;
				validator = c.getHeaderField("ETag") != null ? c.getHeaderField("ETag") : c.getHeaderField("Last-Modified");
				String length = c.getHeaderField("Content-Length");
				// Content-Length counts only the bytes sent: e.g. 4,000 bytes on disk and a 206
				// with length 6,000 give a total of 10,000.
				long total = length == null ? -1 : loaded + Long.parseLong(length);
				file.getAbsoluteFile().getParentFile().mkdirs();
				InputStream in = c.getInputStream();
				OutputStream out = new FileOutputStream(file, loaded > 0);
				try {
					byte[] buffer = new byte[8192];
					long percent = -1;
					while (!paused && !cancelled) {
						int n = in.read(buffer);
						if (n == -1)
							return true;
						out.write(buffer, 0, n);
						loaded += n;
						// Progress is reported only when the whole percent changes, so at most
						// about 101 calls per file; with no length nothing is reported.
						if (total > 0 && loaded * 100 / total != percent) {
							percent = loaded * 100 / total;
							// a chunk read while cancel() ran reports nothing
							synchronized (DictionaryDownloader.this) {
								if (!cancelled)
									listener.onProgress(file, total, loaded);
							}
						}
					}
					return false;
				} finally {
					out.close();
					in.close();
				}
			} finally {
				c.disconnect();
			}
		}
	}
}

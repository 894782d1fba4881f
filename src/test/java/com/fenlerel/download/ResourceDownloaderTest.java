/*
 * Tests ResourceDownloader against a local HTTP server that counts requests. It serves one index
 * at /res.idx and /half.idx, the body at /res, and 404 for anything else. The host wires a
 * ResourceCache in the app's cache folder to a connection factory for that server. Each load
 * result is pushed into a queue as "ok" or the error, and tests poll that queue with a timeout.
 * The last test checks the ResponseStatus flag mapping directly.
 */
package com.fenlerel.download;

import com.fenlerel.msdict.viewer.core.ResourceHost;
import com.fenlerel.net.base.DownloadException;
import com.fenlerel.net.base.ResourceCache;
import com.fenlerel.net.base.ResourceConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
    /**
     * Seventeen bytes; the index announces this length, and the cached body is checked against it.
     */
    private static final byte[] BODY = "the resource body".getBytes(UTF_8);
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private ResourceHost host;

    @Before
    public void setUp() throws Exception {
        byte[] names = "alpha\nbeta\n".getBytes(UTF_8);
        // Index format served here: the body length as an eight-byte big-endian long, followed by
        // the names "alpha" and "beta", one per line.
        byte[] index = ByteBuffer.allocate(8 + names.length).putLong(BODY.length).put(names).array();
        // Port 0 lets the system pick a free port; the factory URL reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            byte[] data = path.equals("/res.idx") || path.equals("/half.idx") ? index : path.equals("/res") ? BODY : null;
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
            if (data != null) ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
        final ResourceCache cache = new ResourceCache(new File(RuntimeEnvironment.getApplication().getCacheDir(), "res"));
        final ResourceConnectionFactory factory = new ResourceConnectionFactory("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        host = new ResourceHost() {
            public ResourceCache getCache() { return cache; }
            public ResourceConnectionFactory getConnectionFactory() { return factory; }
            // Runs when a load finishes; null means success.
            public void onResourceLoaded(Throwable error) { results.add(error == null ? "ok" : error); }
        };
    }

    @After
    public void tearDown() {
        // Stops the server immediately so each test gets a fresh one.
        server.stop(0);
    }

    // J15: open fetches index and body into the cache; a second open answers from the cache
    @Test
    public void openCachesAndAnswersStatus() throws Exception {
        ResourceDownloader first = new ResourceDownloader();
        first.open(host, "res");
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS));
        // Two requests: one for the index and one for the body.
        assertEquals(2, requests.get());
        assertEquals(ResourceIndex.LISTED, first.getStatus("beta"));
        assertEquals(ResourceIndex.NOT_LISTED, first.getStatus("gamma"));
        // The cached body has the full length announced by the index.
        assertEquals(BODY.length, host.getCache().find("res").getSize());

        ResourceDownloader second = new ResourceDownloader();
        second.open(host, "res");
        assertEquals(ResourceIndex.LISTED, second.getStatus("alpha"));
        assertEquals(ResourceIndex.NOT_LISTED, second.getStatus("gamma"));
        // The count is still two, so the second downloader answered entirely from the cache.
        assertEquals(2, requests.get());
    }

    // Missing index, or index found but body missing: an error, and the status no longer says loading
    @Test
    public void missingResourceReportsDownloadException() throws Exception {
        // "nothing" fails at its index (404); "half" gets an index, but its body /half returns
        // 404.
        for (String key : new String[] { "nothing", "half" }) {
            ResourceDownloader d = new ResourceDownloader();
            d.open(host, key);
            Object result = results.poll(10, TimeUnit.SECONDS);
            // Code 4 is the resource-missing code in DownloadException.
            assertEquals(4, ((DownloadException) result).getCode());
            // A failed download leaves nothing cached under the key.
            assertNull(host.getCache().find(key));
            assertEquals(2, d.getStatus("alpha"));
        }
    }

    // A resource that another download is still storing is fetched again, not left loading
    @Test
    public void incompleteCachedResourceIsFetched() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The first read blocks until the latch is released and then reports end of stream, so the
        // store stays in progress until then.
        InputStream slow = new InputStream() {
            public int read() throws IOException {
                try { release.await(); } catch (InterruptedException e) { throw new IOException(e); }
                return -1;
            }
        };
        Thread storing = new Thread(() -> { try { host.getCache().store("res", slow); } catch (Exception ignored) { } });
        storing.start();
        while (host.getCache().find("res") == null) Thread.sleep(10);
        ResourceDownloader d = new ResourceDownloader();
        // At this point find returns an incomplete resource for "res", and open must fetch it over
        // HTTP and still report success.
        d.open(host, "res");
        Object result = results.poll(10, TimeUnit.SECONDS);
        // Released only after the result arrives, so the whole open runs while the other store is
        // still in progress.
        release.countDown();
        storing.join();
        assertEquals("ok", result);
        assertEquals(ResourceIndex.LISTED, d.getStatus("alpha"));
    }

    // Status codes: missing, index, unchanged, body, gone
    @Test
    public void responseStatusMapping() {
        int[] codes = { 200, 304, 404, 410, 500 };
        // Each digit is one flag, in the order missing, index, unchanged, body, gone: 200 means
        // both index and body, 404 means missing, and 500 sets no flag.
        String[] expected = { "01010", "00100", "10000", "00001", "00000" };
        for (int i = 0; i < codes.length; i++) {
            ResponseStatus s = new ResponseStatus(codes[i]);
            boolean[] flags = { s.isMissing(), s.hasIndex(), s.isUnchanged(), s.hasBody(), s.isGone() };
            StringBuilder got = new StringBuilder();
            for (boolean f : flags) got.append(f ? '1' : '0');
            assertEquals("code " + codes[i], expected[i], got.toString());
        }
    }
}

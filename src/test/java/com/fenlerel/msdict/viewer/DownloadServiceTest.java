/*
 * Robolectric tests of DownloadService against a local JDK HttpServer. The server serves body,
 * honours a Range header, and can hold back everything after the first CHUNK bytes until gate is
 * opened. setUp points the download_server preference at the server and works out db, the first
 * dictionary's database file. A transfer writes to db plus ".part", and a finished download
 * appears as db. Tests drive the service with the START, RESUME, PAUSE and STOP actions, then
 * watch the part file, the final file and the notification with id download_database, polling
 * because the transfer runs off the main thread.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.widget.TextView;

import com.fenlerel.TestUtil;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * This is the number of bytes sent before the handler waits on gate, when a gated request
     * starts at offset zero.
     */
    private static final int CHUNK = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It holds the Range header of every request in arrival order, or "null" when a request had
     * none; server threads append to it while the test reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private byte[] body = "apple\tA round fruit.\nbanana\tA long fruit.".getBytes(UTF_8);
    /**
     * Any value other than 200 is sent without a body.
     */
    private int status = 200;
    private CountDownLatch gate;
    private File db;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the
        // download_server URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // The offset is all digits of the header joined together: "bytes=10000-" gives 10000,
            // and a missing header gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A non-200 status is sent as it is with length -1, meaning no body; otherwise the
            // reply is 206 for a nonzero offset and 200 from zero, with the count of remaining
            // bytes as the length.
            ex.sendResponseHeaders(status != 200 ? status : from > 0 ? 206 : 200, status != 200 ? -1 : body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // Only a gated request starting at zero is cut at CHUNK; every other request
                // writes its whole remainder at once.
                int split = gate != null && from == 0 ? CHUNK : body.length;
                out.write(body, from, split - from);
                // The flush lets the client receive the first chunk while the handler blocks on
                // gate for up to 10 seconds; if the wait times out, the rest is never sent.
                out.flush();
                if (split < body.length && gate.await(10, TimeUnit.SECONDS)) out.write(body, split, body.length - split);
            } catch (Exception ignored) {
            }
        });
        server.start();
        // The preference is committed synchronously so the service reads the server's URL.
        MSDictApp.getPrefs(app).edit().putString("download_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        AppSettings settings = AppSettings.getInstance(app);
        db = new File(settings.getDatabaseDir(), settings.getDictionaries()[0].getDatabaseName());
    }

    @After
    public void tearDown() {
        // Opening the gate releases any handler still blocked on it before the server is stopped.
        if (gate != null) gate.countDown();
        server.stop(0);
    }

    private ServiceController<DownloadService> start(String action) {
        // The service is created and then gets onStartCommand with the given intent, flags 0 and
        // start id 1.
        return Robolectric.buildService(DownloadService.class, intent(action)).create().startCommand(0, 1);
    }

    private Intent intent(String action) {
        // For example, "RESUME" becomes "com.fenlerel.msdict.RESUME", the form MainActivity is
        // seen sending in the first test.
        return new Intent("com.fenlerel.msdict." + action, null, app, DownloadService.class);
    }

    private boolean notified(int text) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.download_database);
        // The result is false when there is no notification with that id, and otherwise compares
        // the notification's text with the string resource.
        return n != null && app.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    // J8: START offers the size in MainActivity, RESUME downloads, notifies, and the word is found
    @Test
    public void startOffersSizeAndResumeDownloads() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity without a database starts the service with START, and that
        // intent is then run on a real service instance.
        Intent startIntent = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.START", startIntent.getAction());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, startIntent).create().startCommand(0, 1);
        TestUtil.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) offer.findViewById(android.R.id.message)).getText().toString();
        // The offer has to mention the body size in Android's file-size format; the default body
        // is 41 bytes.
        assertTrue(message, message.contains(Formatter.formatFileSize(app, body.length)));

        // Accepting the offer starts the service with RESUME, which goes to the same service
        // instance under a new start id.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.RESUME", resume.getAction());
        service.withIntent(resume).startCommand(0, 2);
        TestUtil.idleUntil(() -> notified(R.string.notification_download_complete));
        // After completion the final file equals body byte for byte and no .part file remains.
        assertArrayEquals(body, Files.readAllBytes(db.toPath()));
        assertFalse(new File(db.getPath() + ".part").exists());

        String[] found = new String[1];
        // Loading "banana" from the downloaded file shows it works as the dictionary; the callback
        // comes asynchronously, so the test polls found.
        AppSettings.getInstance(app).loadArticle(new AppSettings.ArticleLoaderCallback(AppSettings.getArticleRef("en", "banana", (byte) 0)) {
            @Override
            public void onArticleLoaded(String word, com.fenlerel.layout.PageModel page, String ref) {
                found[0] = word;
            }
        });
        TestUtil.idleUntil(() -> found[0] != null);
        assertEquals("banana", found[0]);
        main.destroy();
    }

    // PAUSE mid-transfer stops it; a later RESUME goes on with a Range request and completes the file
    @Test
    public void pauseThenResumeFinishesSameFile() throws Exception {
        // The body is 40000 bytes of repeating letters, so data joined at a wrong offset would not
        // match body.
        body = new byte[4 * CHUNK];
        for (int i = 0; i < body.length; i++) body[i] = (byte) ('a' + i % 26);
        gate = new CountDownLatch(1);
        File part = new File(db.getPath() + ".part");
        ServiceController<DownloadService> service = start("RESUME");
        // The gate holds the server after CHUNK bytes, so the part file stays at exactly 10000
        // until it opens.
        TestUtil.idleUntil(() -> part.length() == CHUNK);
        // PAUSE is sent before the gate opens, so the remaining bytes arrive at a transfer that is
        // already being paused.
        service.withIntent(intent("PAUSE")).startCommand(0, 2);
        gate.countDown();
        // A few bytes past CHUNK may still be written before the worker stops; the sleep lets that
        // settle, so paused is the final length and still short of 40000.
        TestUtil.idleUntil(() -> part.length() > CHUNK);
        Thread.sleep(300);
        long paused = part.length();
        assertTrue(paused < body.length);
        assertFalse(db.exists());

        service.withIntent(intent("RESUME")).startCommand(0, 3);
        TestUtil.idleUntil(() -> notified(R.string.notification_download_complete));
        // The second request must ask for the rest from the paused length, for example
        // "bytes=12345-", which the server answers with 206.
        assertEquals("bytes=" + paused + "-", ranges.get(1));
        assertArrayEquals(body, Files.readAllBytes(db.toPath()));
    }

    // STOP mid-transfer, with progress still queued on the main thread: once the worker has
    // ended, no progress notification comes back
    @Test
    public void stopDuringTransferLeavesNoNotification() throws Exception {
        body = new byte[4 * CHUNK];
        gate = new CountDownLatch(1);
        File part = new File(db.getPath() + ".part");
        ServiceController<DownloadService> service = start("RESUME");
        // The test waits up to about ten seconds for the first chunk, without failing if it never
        // comes.
        for (int i = 0; i < 1000 && part.length() < CHUNK; i++) Thread.sleep(10);
        Thread.sleep(200);
        service.withIntent(intent("STOP")).startCommand(0, 2);
        gate.countDown();
        // STOP leads to the part file being deleted, and the test waits for that.
        TestUtil.idleUntil(() -> !part.exists());
        // Progress updates that were queued on the main looper before the stop are drained here,
        // and none of them may post the download notification again.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.download_database));
        assertFalse(db.exists());
    }

    @Test
    public void notFoundEndsInFailureNotification() throws Exception {
        // The 404 is sent without a body, and no file may be left behind.
        status = 404;
        start("RESUME");
        TestUtil.idleUntil(() -> notified(R.string.notification_download_failed));
        assertFalse(db.exists());
    }

    @Test
    public void malformedUrlEndsInFailureNotification() throws Exception {
        // With a URL that has no scheme, the failure notification is checked without any idling,
        // right after startCommand, and the service must no longer report itself as running.
        MSDictApp.getPrefs(app).edit().putString("download_server", "no-scheme/").commit();
        start("RESUME");
        assertTrue(notified(R.string.notification_download_failed));
        assertFalse(DownloadService.isRunning());
    }
}

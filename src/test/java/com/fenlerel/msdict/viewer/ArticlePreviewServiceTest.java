/*
 * Tests ArticlePreviewService on a dictionary of three entries written to disk before each test.
 * Search intents are answered by a broadcast sent through the PendingIntent in the request,
 * carrying RemoteViews. Bound clients send a Messenger message and get RemoteViews back in the
 * reply. Widget starts push a loading view and then the article through AppWidgetManager. Native
 * graphics mode gives the rendered bitmaps real pixels, and the HomeScreen shadow records every
 * widget update.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlerel.TestUtil;
import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.viewer.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ArticlePreviewServiceTest.HomeScreen.class)
public class ArticlePreviewServiceTest {
    /**
     * Prefix shared by the request extra names.
     */
    private static final String X = "com.fenlerel.msdict.preview.extra.";
    private static final int GREEN = 0xFF00FF00;
    private final Application app = RuntimeEnvironment.getApplication();
    private File db;

    /** The home screen: shows a provider's update in each of its widgets, which Robolectric does not. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Static, so it is cleared in setUp and before each widget run.
         */
        static final List<RemoteViews> shown = new ArrayList<>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            shown.add(views);
            // Forwarding to the update by widget ids lets getViewFor return what the provider last
            // sent.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() throws Exception {
        HomeScreen.shown.clear();
        // Databases are closed before the file is rewritten, so the service reads the new content.
        AppSettings.getInstance(app).closeDatabases();
        db = TestUtil.writeDictionary(app, "apple\tA round fruit.", "pear\tA sweet fruit.", "plum\tA small fruit.");
    }

    private static Bitmap image(View v) {
        return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private static String text(View v) {
        return ((TextView) v.findViewById(R.id.text)).getText().toString();
    }

    private static boolean has(Bitmap b, int color) {
        // Scans every pixel and stops at the first exact match of the colour.
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == color) return true;
        return false;
    }

    private View search(String query) throws Exception {
        // The broadcast count before the request, so only a newer broadcast ends the wait.
        int sent = shadowOf(app).getBroadcastIntents().size();
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .putExtra(X + "DICTIONARY_ID", "en").putExtra(X + "TEXT_COLOR", GREEN).putExtra(X + "RESULT_REMOTEVIEWS_KEY", "views")
                .putExtra(X + "RESULT_PENDING_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("result"), PendingIntent.FLAG_MUTABLE));
        ServiceController<ArticlePreviewService> service = Robolectric.buildService(ArticlePreviewService.class, intent).create().startCommand(0, 1);
        TestUtil.idleUntil(() -> shadowOf(app).getBroadcastIntents().size() > sent);
        // The service must stop itself once it has replied.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The RemoteViews arrive under the key given in the RESULT_REMOTEVIEWS_KEY extra, here
        // "views".
        RemoteViews views = shadowOf(app).getBroadcastIntents().get(sent).getParcelableExtra("views");
        return views.apply(app, null);
    }

    /** Runs the service as the widget's click target starts it: loading text first, then the article; returns its word. */
    private String showWidget(int id, Intent intent) throws Exception {
        HomeScreen.shown.clear();
        Robolectric.buildService(ArticlePreviewService.class, intent).create().startCommand(0, 1);
        TestUtil.idleUntil(() -> HomeScreen.shown.size() > 1);
        // The first recorded update is the loading text; the wait above needs a second one, the
        // article.
        assertEquals(app.getString(R.string.label_loading), text(HomeScreen.shown.get(0).apply(app, null)));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // With no text colour in the intent, the widget's article image contains black pixels.
        assertTrue(has(image(widget), Color.BLACK));
        widget.findViewById(R.id.content).performClick();
        // The click opens the article, and the query of the started activity's data names the word
        // shown.
        return QueryBuilder.parse(shadowOf(app).getNextStartedActivity().getData().getQuery()).getText();
    }

    @Test
    public void j5SearchSendsRenderedArticle() throws Exception {
        assertTrue(has(image(search("apple")), GREEN));
    }

    @Test
    public void searchSendsNotFoundAndErrorTexts() throws Exception {
        // The not-found text receives the query wrapped in double quotes.
        assertEquals(app.getString(R.string.word_not_found, "\"kiwi\""), text(search("kiwi")));
        // With the database file gone, the next search takes the error path instead of returning
        // an article.
        db.delete();
        assertEquals(app.getString(R.string.label_preview_error), text(search("apple")));
    }

    @Test
    public void j6BoundClientGetsImageAtItsSize() throws Exception {
        ArticlePreviewService service = Robolectric.buildService(ArticlePreviewService.class).create().get();
        RemoteViews[] reply = {null};
        Message msg = Message.obtain(null, 0);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // The reply's data bundle carries the RemoteViews under the service's response extra
            // name.
            reply[0] = m.getData().getParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS");
            return true;
        }));
        Bundle data = new Bundle();
        data.putString(SearchManager.QUERY, "apple");
        data.putString(X + "DICTIONARY_ID", "en");
        data.putInt(X + "PREFERRED_WIDTH", 200);
        data.putInt(X + "PREFERRED_HEGHT", 60);
        data.putInt(X + "TEXT_COLOR", GREEN);
        msg.setData(data);
        new Messenger(service.onBind(new Intent())).send(msg);
        TestUtil.idleUntil(() -> reply[0] != null);
        Bitmap bmp = image(reply[0].apply(app, null));
        // Width and height equal the requested 200 and 60, and the requested green is drawn.
        assertEquals(asList(200, 60, true), asList(bmp.getWidth(), bmp.getHeight(), has(bmp, GREEN)));
    }

    @Test
    public void j7WidgetShowsDayWordThenRandomWord() throws Exception {
        // Creating the widget makes the provider start the service with the word-of-the-day
        // action, read on the next line.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FeaturedWordsWidget.class, R.layout.app_widget);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", update.getAction());
        AppSettings settings = AppSettings.getInstance(app);
        String[] day = {null};
        // Running a search with the same day seed yields the word the widget should show for
        // today.
        settings.startSearch(new MSDictApp.SearchTask(app, settings.getDictionaries(), new Random(MSDictApp.SearchTask.getDaySeed())) {
            public void onFinished() { day[0] = getResult(); }
        });
        TestUtil.idleUntil(() -> day[0] != null);
        assertEquals(day[0], showWidget(id, update));
        // The random-word button starts the service with a different action; its word must be one
        // of the three entries.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.random_word).performClick();
        Intent random = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.RANDOM_WORD", random.getAction());
        assertTrue(asList("apple", "pear", "plum").contains(showWidget(id, random)));
    }
}

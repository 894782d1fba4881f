/*
 * Checks, under Robolectric, the shared AppSettings engine's article lookup and its seeded random
 * word draw against dictionary files that TestUtil writes. Each helper hands the engine an
 * anonymous callback, then pumps the looper until that callback signals the end, and returns what
 * it captured. The tests then compare the captured results with the expected values. setUp closes
 * the engine's databases before each test.
 */
package com.fenlerel.msdict.viewer.settings;

import android.app.Application;

import com.fenlerel.TestUtil;
import com.fenlerel.layout.PageModel;
import com.fenlerel.msdict.viewer.MSDictApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance(app);
    /**
     * Holds one string per callback, in arrival order. load clears it and returns this same list,
     * so a returned list is only valid until the next load.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        settings.closeDatabases();
    }

    private List<String> load(String name) throws Exception {
        events.clear();
        settings.loadArticle(new AppSettings.ArticleLoaderCallback(name) {
            public void onLoadingStarted() { events.add("started"); }
            public void onArticleLoaded(String word, PageModel page, String ref) { events.add(page.getText() + " " + ref); }
            public void onWordNotFound(String query) { events.add("missing " + query); }
            public void onError(Throwable e) { events.add("error"); }
            public void onFinished() { events.add("finished"); }
        });
        // The callbacks arrive asynchronously, so the helper waits for "finished" before it
        // returns the list.
        TestUtil.idleUntil(() -> events.contains("finished"));
        return events;
    }

    private String draw(long seed) throws Exception {
        boolean[] done = {false};
        // One-element arrays let the anonymous callback hand values back, because inner classes
        // and lambdas can only capture effectively final locals.
        String[] word = {null};
        settings.startSearch(new MSDictApp.SearchTask(app, settings.getDictionaries(), new Random(seed)) {
            // The last assertion of sameSeedDrawsSameWord expects getResult to give null when
            // nothing can be drawn.
            public void onFinished() { word[0] = getResult(); done[0] = true; }
        });
        TestUtil.idleUntil(() -> done[0]);
        return word[0];
    }

    @Test
    public void loadTakesItsPath() throws Exception {
        File db = TestUtil.writeDictionary(app, "apple\tA round fruit.", "pear\tA sweet fruit.");
        String ref = "msdict://en?q=apple&t=2";
        // The query says Apple, but the expected reference says apple. Passing that reference
        // straight back in must reach the same article.
        assertEquals(asList("started", "A round fruit. " + ref, "finished"), load("en?q=Apple&t=2"));
        assertEquals(asList("started", "A round fruit. " + ref, "finished"), load(ref));
        assertEquals(asList("started", "missing kiwi", "finished"), load("en?q=kiwi&t=2"));
        db.delete();
        // With the file deleted, the lookup must end in onError rather than onWordNotFound, still
        // between started and finished.
        assertEquals(asList("started", "error", "finished"), load(ref));
    }

    @Test
    public void sameSeedDrawsSameWord() throws Exception {
        String[] entries = new String[26];
        // This builds 26 entries, "aword\tText 0" through "zword\tText 25". With that many words,
        // two equal draws point to the seed rather than to chance.
        for (int i = 0; i < 26; i++) entries[i] = (char) ('a' + i) + "word\tText " + i;
        File db = TestUtil.writeDictionary(app, entries);
        String word = draw(20240305);
        assertNotNull(word);
        assertEquals(word, draw(20240305));
        db.delete();
        assertNull(draw(20240305));
    }
}

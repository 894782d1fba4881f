/*
 * Robolectric tests of the word-of-the-day pager in MainActivity. setUp resets billing and
 * analytics, closes the databases and writes a twenty-word dictionary, keeping each word's
 * expected article in words. open launches MainActivity with the WOTD action and returns the
 * fragment in content_frame. shownWord waits for the current page to load, checks that its text
 * matches its word and returns the word. day formats the date a given number of days back, the
 * same way as the date label.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.TestUtil;
import com.fenlerel.billing.BillingClient;
import com.fenlerel.layout.PageModel;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayFragmentTest {
    private final Map<String, String> words = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BillingClient.resetForTest();
        MSDictApp.billingReady = false;
        FirebaseAnalytics.events.clear();
        AppSettings.getInstance(app).closeDatabases();
        // The words run from "worda" to "wordt", each with the text "Article " plus its index; for
        // example, index 2 gives "wordc" and "Article 2".
        String[] lines = new String[20];
        for (int i = 0; i < 20; i++) {
            words.put("word" + (char) ('a' + i), "Article " + i);
            lines[i] = "word" + (char) ('a' + i) + "\tArticle " + i;
        }
        TestUtil.writeDictionary(app, lines);
    }

    private static WordOfTheDayFragment open() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
            new Intent("com.fenlerel.msdict.intent.action.WOTD")).setup().get();
        shadowOf(getMainLooper()).idle();
        return (WordOfTheDayFragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String shownWord(WordOfTheDayFragment w) throws Exception {
        // The current pager page is a DateArticleFragment whose article loads asynchronously, so
        // the test polls until it has a page.
        TestUtil.idleUntil(() -> ((DateArticleFragment) w.adapter.getCurrentFragment()).articleView.getPage() != null);
        PageModel page = ((DateArticleFragment) w.adapter.getCurrentFragment()).articleView.getPage();
        // Whichever word is chosen, its text must be that word's article from the dictionary.
        assertEquals(words.get(page.getWord()), page.getText());
        return page.getWord();
    }

    private static String day(int back) {
        // Each day back subtracts 86400000 ms, so day(1) is yesterday's date formatted as "dd MMMM
        // yyyy" in US English.
        return new SimpleDateFormat("dd MMMM yyyy", Locale.US).format(new Date(System.currentTimeMillis() - back * 86400000L));
    }

    // J3: the notification opens today's page; the arrows move a day; the day's word is the same on every open.
    @Test
    public void pagerShowsDaysWord() throws Exception {
        WordOfTheDayFragment w = open();
        // The first recorded event is the notification open, since setUp cleared the list.
        assertEquals("Notification_WOTD_Open", FirebaseAnalytics.events.get(0).first);
        View v = w.getView();
        TextView date = v.findViewById(R.id.textWotdDate);
        View left = v.findViewById(R.id.imageArrowLeft);
        View right = v.findViewById(R.id.imageArrowRight);
        ViewPager pager = v.findViewById(R.id.pagerArticle);
        // Today's page is shown first, and the right arrow is disabled because there is no later
        // day.
        assertEquals(day(0), date.getText().toString());
        assertFalse(right.isEnabled());
        String word = shownWord(w);

        // Clicking the disabled right arrow leaves the pager on today's item, 364.
        right.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(364, pager.getCurrentItem());
        // The left arrow moves one item back, to yesterday, and enables the right arrow.
        left.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(363, pager.getCurrentItem());
        assertEquals(day(1), date.getText().toString());
        assertTrue(right.isEnabled());
        shownWord(w);
        right.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(day(0), date.getText().toString());
        assertFalse(right.isEnabled());

        // A fresh activity shows the same word for today, so the choice of word depends only on
        // the date.
        assertEquals(word, shownWord(open()));
    }
}

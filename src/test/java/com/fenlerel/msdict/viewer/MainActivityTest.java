/*
 * Robolectric tests of MainActivity: the drawer and the screens its entries open, the toolbar
 * title and favourites item as the content changes between the word of the day, an article and
 * home, and opening an article from an ACTION_VIEW ref. setUp resets the test billing client and
 * billingReady, and closes the dictionary databases before each test. start builds the activity
 * with the given intent and drains the main looper, so the content fragment is already attached
 * when the test continues.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.TestUtil;
import com.fenlerel.billing.BillingClient;
import com.fenlerel.layout.PageModel;
import com.fenlerel.msdict.viewer.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BillingClient.resetForTest();
        MSDictApp.billingReady = false;
        // Closing the databases means that a dictionary written by this test is the one opened,
        // not one left open earlier.
        AppSettings.getInstance(app).closeDatabases();
    }

    private static MainActivity start(Intent intent) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return m;
    }

    // J2: the drawer of a non-full, non-premium install; 301 and 104 open their screens.
    // With premium enabled and not bought, the buy screen opens by itself once billing answers.
    @Test
    public void drawerEntriesOpenScreens() {
        MainActivity m = start(new Intent(Intent.ACTION_MAIN));
        // With no dictionary database present, setup starts the download service with START.
        assertEquals("com.fenlerel.msdict.START", shadowOf(app).getNextStartedService().getAction());
        FragmentManager fm = m.getSupportFragmentManager();
        // On this install the buy screen opens by itself, so it is closed first to reach the
        // drawer, and closing it must not finish the activity.
        fm.findFragmentByTag("buy").getView().findViewById(R.id.imageClose).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(m.isFinishing());
        ListView list = m.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItemId(i));
        // These are the entry ids in display order; two entries use id 0.
        assertEquals(Arrays.asList(104L, 100L, 101L, 202L, 201L, 0L, 301L, 402L, 501L, 0L, 502L, 503L), ids);
        TextView label = adapter.getView(0, null, list).findViewById(R.id.drawer_title);
        assertEquals(app.getString(R.string.drawer_get_full), label.getText().toString());

        int wotd = ids.indexOf(301L);
        // Clicking the entry with id 301 puts WordOfTheDayFragment in content_frame and does not
        // bring up the buy screen.
        list.performItemClick(adapter.getView(wotd, null, list), wotd, 301);
        shadowOf(getMainLooper()).idle();
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof WordOfTheDayFragment);
        assertNull(fm.findFragmentByTag("buy"));
        // The entry with id 104 at position 0 opens the buy screen again.
        list.performItemClick(adapter.getView(0, null, list), 0, 104);
        assertTrue(fm.findFragmentByTag("buy") instanceof BuyDialogFragment);
    }

    // Leaving the word of the day for an article or home drops its title and its favourites star
    @Test
    public void contentStartsFromAppTitleAndMenu() throws Exception {
        TestUtil.writeDictionary(app, "apple\tA round fruit.", "pear\tA sweet fruit.");
        MainActivity m = start(new Intent("com.fenlerel.msdict.intent.action.WOTD"));
        Toolbar toolbar = m.findViewById(R.id.toolbar);
        // The favourites item appears only once the word of the day has loaded, so the test polls
        // for it.
        TestUtil.idleUntil(() -> toolbar.getMenu().findItem(R.id.menuFavorites) != null);
        assertEquals(app.getString(R.string.label_word_day), toolbar.getTitle().toString());

        // onNewIntent is called directly, as for an activity that is already running; showing an
        // article returns the title to app_name and removes the favourites item.
        m.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getArticleRef("en", "pear", (byte) 2))));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_name), toolbar.getTitle().toString());
        assertNull(toolbar.getMenu().findItem(R.id.menuFavorites));

        // The test waits for the star to come back before switching to LOCATE, so its removal
        // after LOCATE proves something.
        m.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.WOTD"));
        TestUtil.idleUntil(() -> toolbar.getMenu().findItem(R.id.menuFavorites) != null);
        m.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.LOCATE"));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_name), toolbar.getTitle().toString());
        assertNull(toolbar.getMenu().findItem(R.id.menuFavorites));
    }

    // ACTION_VIEW with an article ref shows that article; a present database starts no download.
    @Test
    public void viewOpensArticle() throws Exception {
        TestUtil.writeDictionary(app, "apple\tA round fruit.", "pear\tA sweet fruit.");
        MainActivity m = start(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getArticleRef("en", "pear", (byte) 2))));
        // The database already exists, so no download service is started.
        assertNull(shadowOf(app).getNextStartedService());
        BaseArticleFragment f = (BaseArticleFragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The article page loads asynchronously, and the test polls until the view has a page.
        TestUtil.idleUntil(() -> f.articleView.getPage() != null);
        PageModel page = f.articleView.getPage();
        assertEquals("pear", page.getWord());
        assertEquals("A sweet fruit.", page.getText());
    }
}

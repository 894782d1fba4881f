/*
 * Sends a fixed series of calls through AnalyticsHelper and flattens the events recorded by the
 * analytics library into "name key=value;" text. One test checks the event names and parameters,
 * and the other checks that a stored opt-out records nothing. setUp clears the static event list
 * so each test sees only its own events.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FirebaseAnalytics.events.clear();
    }

    private String logAll() {
        AnalyticsHelper.logEvent(app, "Buy");
        AnalyticsHelper.logEventWithItem(app, "Open", "apple");
        AnalyticsHelper.logSearch(app, "pear");
        AnalyticsHelper.logNotificationShow(app, "WOTD");
        AnalyticsHelper.logNotificationNotShown(app, "WOTD", "Blocked");
        AnalyticsHelper.logNotificationOpen(app, "com.fenlerel.msdict.intent.action.BUY");
        AnalyticsHelper.logNotificationOpen(app, "other");
        StringBuilder s = new StringBuilder();
        for (Pair<String, Bundle> e : FirebaseAnalytics.events) {
            s.append(e.first);
            // Appends each bundle entry as key=value; the events asserted below carry at most one
            // entry.
            for (String k : e.second.keySet()) s.append(' ').append(k).append('=').append(e.second.get(k));
            s.append(';');
        }
        return s.toString();
    }

    @Test // J13
    public void eventsReachAnalytics() {
        // The buy action is logged as "Notification_Trial_Open", and any other action leaves the
        // name part empty, giving "Notification__Open".
        assertEquals("Buy;Open item_id=apple;search search_term=pear;Notification_WOTD_Show;"
            + "Notification_WOTD_Not_Shown_Blocked;Notification_Trial_Open;Notification__Open;", logAll());
    }

    @Test // the user's stored choice turns analytics off
    public void nothingWhenDisabled() {
        // commit writes synchronously, so the opt-out is stored before any event is logged.
        MSDictApp.getPrefs(app).edit().putBoolean("analytics_enabled", false).commit();
        assertEquals("", logAll());
    }
}

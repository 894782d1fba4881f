/*
 * Robolectric tests that send a boot broadcast and check what follows: remote-config values become
 * active, a daily alarm is scheduled, and when the alarm fires its broadcast either posts the
 * word-of-the-day notification or logs why it did not. Every broadcast goes through send, which
 * also drains the main looper, so receivers have finished before any assertion runs. Analytics
 * outcomes are read with events, which takes the names from the static FirebaseAnalytics.events
 * list.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Pair;


import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * The shadows wrap the test application's own system services, so alarms and notifications
     * created by app code can be seen here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));

    private void send(Intent intent) {
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // the caller goes on.
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private void boot() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private static List<String> events() {
        List<String> names = new ArrayList<>();
        // Each recorded entry is a Pair whose first element is the event name; the parameters are
        // dropped, and duplicates and recording order are kept.
        for (Pair<String, ?> e : FirebaseAnalytics.events) names.add(e.first);
        return names;
    }

    @Test // J9: no server values: defaults stay; the alarm fires the WOTD notification
    public void bootSchedulesNotification() throws Exception {
        boot();
        // Nothing was put in serverValues, so the value read after boot is the default.
        assertEquals("admob-facebook", FirebaseRemoteConfig.getInstance().getString("banner_type"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // fireAlarm delivers the alarm's pending broadcast, and the looper has to be idled again
        // before the notification is posted.
        alarms.fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        Notification n = notes.getAllNotifications().get(0);
        // getSavedIntent gives the intent that the notification's PendingIntent would launch when
        // tapped.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.fenlerel.msdict.intent.action.WOTD", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(events().contains("Notification_WOTD_Show"));
    }

    @Test
    public void serverValueBecomesActive() {
        // The server value has to be in place before boot, because boot is what fetches and
        // activates it; interstitial_first is not set here but must still read 3.
        FirebaseRemoteConfig.serverValues.put("banner_type", "ms");
        boot();
        assertEquals("ms", FirebaseRemoteConfig.getInstance().getString("banner_type"));
        assertEquals(3, FirebaseRemoteConfig.getInstance().getLong("interstitial_first"));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test // blocked or disabled: no notification, the reason is logged; disabling cancels the alarm
    public void notShownWhenBlockedOrDisabled() {
        boot();
        // With app notifications switched off, a broadcast straight to Notificator must post
        // nothing and log the Blocked event.
        notes.setNotificationsEnabled(false);
        send(new Intent(app, Notificator.class));
        // commit writes the preference synchronously, so the second boot sees the feature turned
        // off and must leave no alarm scheduled.
        MSDictApp.getPrefs(app).edit().putBoolean("word_of_day_enabled", false).commit();
        boot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Notifications are on again but the feature is still off, so nothing is posted; the count
        // stays zero across both attempts, and both reasons are logged.
        notes.setNotificationsEnabled(true);
        send(new Intent(app, Notificator.class));
        assertEquals(0, notes.size());
        assertTrue(events().containsAll(List.of("Notification_WOTD_Not_Shown_Blocked", "Notification_WOTD_Not_Shown_Disabled")));
    }
}

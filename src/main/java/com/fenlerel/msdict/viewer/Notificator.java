/*
 * Shows the daily word-of-the-day notification and holds the promo checks read from remote config.
 * schedule sets a daily alarm that broadcasts to this receiver; onReceive checks the preference
 * and whether notifications are allowed, logs the reason when it shows nothing, and otherwise
 * posts a notification whose tap sends MainActivity the WOTD action.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.fenlerel.billing.PremiumManager;
import com.fenlerel.monetization.AnalyticsHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Calendar;

/**
 * The daily word-of-the-day notification, and the promo values the buy screen and drawer read
 * from remote config.
 */
public class Notificator extends BroadcastReceiver {
    private static final String CHANNEL = "wotd";
    /**
     * A fixed id, so each day's notification replaces an unread one from the day before.
     */
    private static final int NOTIFICATION_ID = 301;

    /**
     * Replaces the daily alarm, first due at 10:00, or only cancels it while the word of the day
     * is disabled.
     */
    public static void schedule(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and the same explicit intent each time, so this matches the alarm
        // from an earlier call and cancel removes it; calling schedule twice leaves one alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, Notificator.class), 0);
        alarms.cancel(alarm);
        if (MainActivity.isWordOfDayEnabled(context)) {
            Calendar first = Calendar.getInstance();
            first.set(Calendar.HOUR_OF_DAY, 10);
            first.set(Calendar.MINUTE, 0);
            first.set(Calendar.SECOND, 0);
            // Example: at 09:30 the first alarm is today at 10:00; at 10:00 or later it moves to
            // 10:00 tomorrow. Inexact RTC alarms may drift and do not wake the device.
            if (first.getTimeInMillis() <= System.currentTimeMillis()) {
                first.add(Calendar.DATE, 1);
            }
            alarms.setInexactRepeating(AlarmManager.RTC, first.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
        }
    }

    // The promo runs until the remote-config time "promo_end" (ms since 1970), for users without premium.
    public static boolean isPromoActive(Context context) {
        // A missing "promo_end" reads as 0, so no promo runs until remote config sets a future
        // time.
        return !PremiumManager.isPremium(context)
            && FirebaseRemoteConfig.getInstance().getLong("promo_end") > System.currentTimeMillis();
    }

    // E.g. "50% OFF!"; the form inside a sentence starts with a space.
    public static String getDiscountText(Context context, boolean standalone) {
        String text = context.getString(R.string.promo_discount,
            FirebaseRemoteConfig.getInstance().getString("promo_discount"));
        return standalone ? text : " " + text;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Checked again here because an alarm set earlier can still fire after the preference was
        // turned off.
        if (!MainActivity.isWordOfDayEnabled(context)) {
            AnalyticsHelper.logNotificationNotShown(context, "WOTD", "Disabled");
            return;
        }
        if (!manager.areNotificationsEnabled()) {
            AnalyticsHelper.logNotificationNotShown(context, "WOTD", "Blocked");
            return;
        }
        String title = context.getString(R.string.label_word_day);
        // Channels exist from API 26; creating one with an existing id only updates its name, so
        // repeating this on every alarm still leaves one channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP brings
        // MainActivity to the front, where handleIntent shows the word of the day.
        Intent open = new Intent("com.fenlerel.msdict.intent.action.WOTD", null, context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and refreshes it rather
        // than adding another.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.wotd_notification))
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build());
        AnalyticsHelper.logNotificationShow(context, "WOTD");
    }
}

/*
 * Sends Firebase Analytics events for the app. Each logging method first returns early when
 * MSDictApp.isAnalyticsEnabled is false. Otherwise it builds a Bundle and logs through one shared
 * FirebaseAnalytics instance, which is created on first use. Notification events are named by
 * concatenation, so logNotificationShow with "WOTD" logs "Notification_WOTD_Show".
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.msdict.viewer.MSDictApp;

public class AnalyticsHelper {
    /**
     * Shared by all the static methods. It stays null until initAnalytics runs, either when called
     * directly or through getAnalytics.
     */
    private static FirebaseAnalytics analytics;

    public static void initAnalytics(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(Context context, String eventName) {
        // Passing a null contentId means the event is logged with an empty Bundle.
        logEventWithItem(context, eventName, null);
    }
    public static void logEventWithItem(Context context, String eventName, String contentId) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle b = new Bundle();
        if (contentId != null) {
            b.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
        }
        getAnalytics(context).logEvent(eventName, b);
    }

    /**
     * Because of this lazy creation, callers need not call initAnalytics first: the first logging
     * call made with analytics enabled creates the instance.
     */
    private static FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            initAnalytics(context);
        }
        return analytics;
    }

    public static void logSearch(Context context, String searchTerm) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
        getAnalytics(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    public static void logNotificationNotShown(Context context, String notificationType, String reason) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle bundle = new Bundle();
        // Type and reason go into the event name, not the Bundle. For example, "Trial" and
        // "Offline" give "Notification_Trial_Not_Shown_Offline".
        getAnalytics(context).logEvent("Notification_" + notificationType + "_Not_Shown_" + reason, bundle);
    }

    public static void logNotificationOpen(Context context, String intentAction) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        String notificationType = "";
        // Maps a full intent action to the short type used in the event name, so the AD action
        // logs "Notification_AD_Open".
        switch (intentAction) {
            case "com.fenlerel.msdict.intent.action.BULK_PROMO": notificationType = "Bulk"; break;
            case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO": notificationType = "Personal"; break;
            case "com.fenlerel.msdict.intent.action.BUY": notificationType = "Trial"; break;
            case "com.fenlerel.msdict.intent.action.AD": notificationType = "AD"; break;
            case "com.fenlerel.msdict.intent.action.WOTD": notificationType = "WOTD"; break;
        }

        Bundle bundle = new Bundle();
        getAnalytics(context).logEvent("Notification_" + notificationType + "_Open", bundle);
    }

    public static void logNotificationShow(Context context, String notificationType) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle bundle = new Bundle();
        getAnalytics(context).logEvent("Notification_" + notificationType + "_Show", bundle);
    }
}

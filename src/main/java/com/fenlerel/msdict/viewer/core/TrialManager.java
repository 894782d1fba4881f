package com.fenlerel.msdict.viewer.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.settings.AppSettings;

/**
 * The trial counts from its first check, stored in the app's preferences under "trial_" + id. Once
 * run out it is marked so, and stays run out whatever the settings say later.
 */
public class TrialManager {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;

    private TrialManager(Context context) {
        this.context = context;
    }

    public static TrialManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new TrialManager(app != null ? app : context);
    }

    public boolean isInTrial(String trialId, int trialDays) {
        return daysLeft(trialId, trialDays) > 0;
    }

    public int getTrialDaysLeft() {
        AppSettings settings = AppSettings.getInstance(context);
        return settings.isTrialEnabled() ? daysLeft(settings.getTrialId(), settings.getTrialDays()) : 0;
    }

    private int daysLeft(String trialId, int trialDays) {
        SharedPreferences prefs = MSDictApp.getPrefs(context);
        String key = "trial_" + trialId;
        if (prefs.getBoolean(key + "_over", false)) {
            return 0;
        }
        long now = System.currentTimeMillis();
        long start = prefs.getLong(key, 0);
        if (start == 0) {
            start = now;
            prefs.edit().putLong(key, start).commit();
        }
        int left = trialDays - (int) (Math.max(0, now - start) / DAY_MILLIS);
        if (left <= 0) {
            prefs.edit().putBoolean(key + "_over", true).commit();
            return 0;
        }
        return left;
    }

    /** No registration key ships with the app, so no code can be verified: every one is refused. */
    public boolean isRegistered(String key, String name) {
        return false;
    }
}

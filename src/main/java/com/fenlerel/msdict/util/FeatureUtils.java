package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.billing.PremiumManager;
import com.fenlerel.msdict.viewer.settings.AppSettings;

public class FeatureUtils {
    /** Word of the day is open to all unless the settings keep it for premium. */
    public static boolean isWordOfDayAvailable(Context context) {
        return !AppSettings.getInstance(context).isWordOfDayPremium() || PremiumManager.isPremium(context);
    }
}

package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.billing.PremiumManager;
import com.fenlerel.msdict.viewer.MSDictApp;

public class AdUtils {
    public static boolean showAds(Context context) {
        return !isAdFree(context);
    }

    /** The full version and a bought premium show no ads. */
    public static boolean isAdFree(Context context) {
        return MSDictApp.isFullVersion(context) || PremiumManager.isPremium(context);
    }
}

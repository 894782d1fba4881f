/*
 * Converts dp to pixels by multiplying by the system display density.
 */
package com.fenlerel.msdict.util;

import android.content.res.Resources;

public class DisplayUtils {
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}

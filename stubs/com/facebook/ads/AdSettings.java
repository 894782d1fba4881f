// Stand-in for the Facebook ad SDK's settings: `fills` says whether the stand-in network fills
// requests (banner AdView, InterstitialAd, NativeAd).
package com.facebook.ads;

import android.os.Handler;

public class AdSettings {
    /** False (no fill) by default; a test or a try sets it. */
    public static boolean fills;

    /** Answers a load on the main looper: loaded at once, or no fill after 30 s. */
    static void answer(Handler handler, Runnable loaded, Runnable failed) {
        handler.removeCallbacksAndMessages(null);
        if (fills) {
            handler.post(loaded);
        } else {
            handler.postDelayed(failed, 30000);
        }
    }
}

// Stand-in for the Facebook ad SDK's InterstitialAd: a() load, b() destroy, c() isLoaded,
// d() show. Loads answer as AdSettings.fills says; showing reports displayed and dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void a() {
        AdSettings.answer(handler, new Runnable() {
            public void run() {
                loaded = true;
                listener.a(InterstitialAd.this);
            }
        }, new Runnable() {
            public void run() {
                listener.onError(InterstitialAd.this, AdError.NO_FILL);
            }
        });
    }

    public void b() {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
    }

    public boolean c() {
        return loaded;
    }

    public boolean d() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        listener.d(this);
        listener.e(this);
        return true;
    }
}

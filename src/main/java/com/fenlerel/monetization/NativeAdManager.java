package com.fenlerel.monetization;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.facebook.ads.a_2;
import com.facebook.ads.c;
import com.facebook.ads.d;
import com.fenlerel.msdict.viewer.settings.AppSettings;

/**
 * Loads one Facebook native ad and holds it for AdActivityFacebook. A new load drops the ad held.
 */
public class NativeAdManager {
    private static NativeAdManager instance;
    private NativeAd nativeAd;

    public static NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    /** The loaded ad, or null while none has loaded. */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void load(Context context) {
        nativeAd = null;
        NativeAd ad = new NativeAd(context, AppSettings.getInstance(context).getFacebookPlacementId());
        ad.setAdListener(new d() {
            @Override
            public void a(a_2 loaded) {
                nativeAd = (NativeAd) loaded;
            }

            @Override
            public void a(a_2 failed, c error) {
            }

            @Override
            public void b(a_2 ad) {
            }

            @Override
            public void c(a_2 ad) {
            }
        });
        ad.a();
    }
}

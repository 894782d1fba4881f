package com.fenlerel.monetization;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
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
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad loaded) {
                nativeAd = (NativeAd) loaded;
            }

            @Override
            public void onError(Ad failed, AdError error) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        ad.loadAd();
    }
}

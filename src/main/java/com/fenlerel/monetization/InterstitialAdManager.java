/*
 * Loads and shows full-screen interstitial ads from AdMob or Facebook, with the network order read
 * from the "interstitial_type" remote-config value. The values "admob" and "facebook" use one
 * network, while "admob-facebook" and "facebook-admob" try the first network and fall back to the
 * second. loadInterstitial picks a network and starts a request. shouldShowInterstitial counts
 * calls in MSDictApp.interstitialCounter, shows a loaded ad on the configured calls and then
 * requests the next one. Load failures can switch networks through onError and
 * AdMobListener.onAdFailedToLoad.
 */
package com.fenlerel.monetization;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.settings.AppSettings;

public class InterstitialAdManager implements InterstitialAdListener {
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private com.facebook.ads.InterstitialAd facebookAd;
    /**
     * Holds the time in milliseconds of the last AdMob request, which canLoadAdMob uses to hold
     * back a repeat request for 5 seconds.
     */
    private long admobLoadTime;
    private long facebookLoadTime;
    private Context context;

    public InterstitialAdManager(Context context) {
        this.context = context;
        this.admobLoadTime = 0;
        this.facebookLoadTime = 0;
    }

    /**
     * None means no network qualifies: ads are off, the remote-config value matches no case, or
     * the chosen network cannot load or has nothing loaded.
     */
    private enum AdType {
        AdMob,
        Facebook,
        None
    }

    /**
     * Loading needs AdUtils.showAds to allow ads. The fallback network is used
     * only when the preferred one cannot start a request.
     */
    private AdType getAdTypeToLoad() {
        AdType adType = AdType.None;
        boolean canShowAds = com.fenlerel.msdict.util.AdUtils.showAds(context);
        boolean shouldShowAds = com.fenlerel.msdict.util.AdUtils.showAds(context);
        if (canShowAds && shouldShowAds) {
            // A value that matches none of the four cases leaves adType as None, so no request is
            // started.
            String type = FirebaseRemoteConfig.getInstance().getString("interstitial_type");
            switch (type) {
                case "admob":
                    if (canLoadAdMob()) {
                        adType = AdType.AdMob;
                    }
                    break;
                case "admob-facebook":
                    if (canLoadAdMob()) {
                        adType = AdType.AdMob;
                    } else if (canLoadFacebook()) {
                        adType = AdType.Facebook;
                    }
                    break;
                case "facebook":
                    if (canLoadFacebook()) {
                        adType = AdType.Facebook;
                    }
                    break;
                case "facebook-admob":
                    if (canLoadFacebook()) {
                        adType = AdType.Facebook;
                    } else if (canLoadAdMob()) {
                        adType = AdType.AdMob;
                    }
                    break;
            }
        }
        return adType;
    }

    /**
     * Uses the same network order as getAdTypeToLoad, but a network qualifies only when its ad
     * object exists and reports a loaded ad.
     */
    private AdType getAdTypeToShow() {
        AdType adType = AdType.None;
        boolean canShowAds = com.fenlerel.msdict.util.AdUtils.showAds(context);
        boolean shouldShowAds = com.fenlerel.msdict.util.AdUtils.showAds(context);
        if (canShowAds && shouldShowAds) {
            String type = FirebaseRemoteConfig.getInstance().getString("interstitial_type");
            switch (type) {
                case "admob":
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        adType = AdType.AdMob;
                    }
                    break;
                case "admob-facebook":
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        adType = AdType.AdMob;
                    } else if (facebookAd != null && facebookAd.isAdLoaded()) {
                        adType = AdType.Facebook;
                    }
                    break;
                case "facebook":
                    if (facebookAd != null && facebookAd.isAdLoaded()) {
                        adType = AdType.Facebook;
                    }
                    break;
                case "facebook-admob":
                    if (facebookAd != null && facebookAd.isAdLoaded()) {
                        adType = AdType.Facebook;
                    } else if (interstitialAd != null && interstitialAd.isLoaded()) {
                        adType = AdType.AdMob;
                    }
                    break;
            }
        }
        return adType;
    }

    private void loadAdMob(Context context) {
        String adUnit = AppSettings.getInstance(context).getAdMobInterstitialId();
        // Each call builds a new AdMob object. The earlier object leaves the field, but its
        // AdMobListener still holds it and may reload it.
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(adUnit);
        this.interstitialAd.setAdListener(new AdMobListener(this.interstitialAd));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
        this.admobLoadTime = System.currentTimeMillis();
    }

    private void loadFacebook(Context context) {
        String adUnit = AppSettings.getInstance(context).getFacebookInterstitialId();
        // The previous instance gets destroy(), as in release(), before the field is
        // overwritten.
        if (facebookAd != null) {
            facebookAd.destroy();
        }
        this.facebookAd = new com.facebook.ads.InterstitialAd(context, adUnit);
        // The listener is attached before loadAd(), so onError reaches this manager.
        this.facebookAd.setAdListener(this);
        this.facebookAd.loadAd();
        this.facebookLoadTime = System.currentTimeMillis();
    }


    // A new request is allowed when none exists or the pending one is older than 5 seconds.
    private boolean canLoadAdMob() {
        String adUnit = AppSettings.getInstance(context).getAdMobInterstitialId();
        long loadTime = System.currentTimeMillis() - admobLoadTime;
        // Example: for a request sent at t=0 that is still unloaded, this gives false at t=3000
        // and true at t=6000. It gives false once the ad is loaded, and also when the ad unit id
        // is null.
        return adUnit != null && (interstitialAd == null || (interstitialAd != null && !interstitialAd.isLoaded() && loadTime > 5 * 1000));
    }

    private boolean canLoadFacebook() {
        String adUnit = AppSettings.getInstance(context).getFacebookInterstitialId();
        long loadTime = System.currentTimeMillis() - facebookLoadTime;
        // Same rule as canLoadAdMob, with facebookAd.isAdLoaded() in place of isLoaded().
        return adUnit != null && (facebookAd == null || (facebookAd != null && !facebookAd.isAdLoaded() && loadTime > 5 * 1000));
    }

    public void release() {
        if (facebookAd != null) {
            facebookAd.destroy();
        }
        // With both fields null, the next canLoadAdMob or canLoadFacebook call returns true as
        // long as the ad unit id is set, so new objects are built.
        interstitialAd = null;
        facebookAd = null;
    }

    public void loadInterstitial(Context context) {
        AdType adType = getAdTypeToLoad();
        if (adType == AdType.Facebook) {
            loadFacebook(context);
        } else if (adType == AdType.AdMob) {
            loadAdMob(context);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Only the "facebook-admob" order falls back to AdMob after a Facebook failure, and
        // loadAdMob here skips canLoadAdMob's checks. Under any other order, a later
        // loadInterstitial call may retry.
        String type = FirebaseRemoteConfig.getInstance().getString("interstitial_type");
        if ("facebook-admob".equals(type)) {
            loadAdMob(context);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
    }

    // Shows a loaded ad on every interval-th call, counting from the configured first call.
    public boolean shouldShowInterstitial(Context context) {
        long initial = FirebaseRemoteConfig.getInstance().getLong("interstitial_first");
        long interval = FirebaseRemoteConfig.getInstance().getLong("interstitial_interval");

        // Example with interstitial_first 3 and interval 4: counters 3, 7 and 11 match. The
        // interval must be non-zero, because % by zero throws ArithmeticException.
        if ((MSDictApp.interstitialCounter - initial) % interval == 0) {
            AdType adType = getAdTypeToShow();
            if (adType == AdType.AdMob) {
                this.interstitialAd.show();
                // After a show, the counter advances by one just as on a non-matching call, so the
                // next match comes interval calls later.
                MSDictApp.interstitialCounter++;
            } else if (adType == AdType.Facebook) {
                this.facebookAd.show();
                MSDictApp.interstitialCounter++;
            } else {
                // Nothing ready: drop the ads and step the counter back
                if (MSDictApp.interstitialCounter > 1) {
                    release();
                    // With counter 7, first 3 and interval 4, the counter drops to 5, so the next
                    // two calls miss and the third call retries. At 1 or below, the counter stays
                    // put and the next call retries.
                    MSDictApp.interstitialCounter -= 2;
                }
                loadInterstitial(context);
                return false;
            }
            loadInterstitial(context);
            return true;
        }

        MSDictApp.interstitialCounter++;
        return false;
    }

    /**
     * Keeps the AdMob object it was made for, and reloads that object after it opens, closes or
     * sends the user out of the app.
     */
    private class AdMobListener extends AdListener {
        InterstitialAd interstitialAd;

        private AdMobListener(final InterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);

            // Under "admob-facebook", a failed AdMob load switches to Facebook; under any other
            // value, the same AdMob object retries at once.
            String type = FirebaseRemoteConfig.getInstance().getString("interstitial_type");
            if ("admob-facebook".equals(type)) {
                loadFacebook(context);
            }
            else {
                if (this.interstitialAd != null) {
                    this.interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}

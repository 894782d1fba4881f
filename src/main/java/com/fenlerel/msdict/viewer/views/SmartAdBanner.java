/*
 * Shows one of four stacked children in a FrameLayout: an AdMob view, a Facebook ad view, a
 * go-premium image and a house image banner. The constructor builds and adds all four, then
 * updateVisibility picks one from the user's ad setting, network availability and the
 * remote-config key banner_type. The show methods hide the other ad views and request a load only
 * when a refresh is due. The two listener classes react to load results: success hides the image
 * banners, while failure moves to the other network for the two combined banner types, or else to
 * the fallback image. Call destroy when a banner is discarded so its Facebook view leaves the
 * shared static list.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SmartAdBanner extends FrameLayout {

    private AdView admobView;
    private com.facebook.ads.AdView facebookAdView;
    private ImageView msBanner;
    private ImageView goPremiumBanner;
    /**
     * Set by AdmobListener on a successful load and cleared by showFallbackBanner; while true,
     * isAdmobRefreshDue never asks for another ad.
     */
    private boolean admobLoaded = false;
    /**
     * Set on Facebook load success, but showFacebookBanner clears it before its refresh check, so
     * that check then decides by elapsed time alone.
     */
    private boolean facebookLoaded = false;
    private String admobUnitId;
    private String facebookPlacementId;
    private GoPremiumListener goPremiumListener;

    // Facebook ad views created by all banners
    public static List<com.facebook.ads.AdView> facebookAds = new ArrayList<>();

    /**
     * Both times come from System.currentTimeMillis and are compared with a 1500 ms window in the
     * refresh checks.
     */
    private long admobLoadTime = -1; // -1 == no load requested yet
    private long facebookLoadTime = -1; // -1 == no load requested yet

    /**
     * FrameLayout draws children in the order added, so the house banner lies on top when several
     * are visible. updateVisibility runs last because it needs all four views and both ids.
     */
    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        admobUnitId = AppSettings.getInstance(context).getAdmobUnitId();
        facebookPlacementId = AppSettings.getInstance(context).getFacebookPlacementId();

        admobView = createAdmobView(context);
        facebookAdView = createFacebookView(context);
        goPremiumBanner = createGoPremiumView(context);
        msBanner = createMsBannerView(context);

        addView(admobView);
        addView(facebookAdView);
        addView(goPremiumBanner);
        addView(msBanner);

        updateVisibility(context);
    }

    /**
     * The listener is attached before any load request, so every result of loadAd reaches
     * AdmobListener.
     */
    private AdView createAdmobView(Context context) {
        AdView admobView = new AdView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        admobView.setLayoutParams(params);
        admobView.setAdSize(AdSize.SMART_BANNER);
        admobView.setBackgroundResource(R.color.color_ad_background);
        admobView.setAdUnitId(admobUnitId);
        admobView.setAdListener(new AdmobListener());
        return admobView;
    }

    private com.facebook.ads.AdView createFacebookView(Context context) {
        // A true multi_pane_layout boolean resource selects the 90-high Facebook banner;
        // otherwise, including a null context, the 50-high one is used.
        com.facebook.ads.AdSize adSize = isMultiPaneLayout(context) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, facebookPlacementId, adSize);
        adView.setAdListener(new FacebookAdListener());
        // The shared static list holds the view of every banner until destroy.
        facebookAds.add(adView);
        return adView;
    }

    private boolean isAdmobLoaded() {
        return admobLoaded;
    }

    /**
     * Clicks are forwarded only when a listener has been set through setOnGoPremiumListener; with
     * none they do nothing.
     */
    private ImageView createGoPremiumView(Context context) {
        ImageView goPremiumBanner = new ImageView(context);
        goPremiumBanner.setImageResource(R.drawable.banner_go_premium);
        goPremiumBanner.setBackgroundResource(R.color.color_ad_background);
        goPremiumBanner.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (goPremiumListener != null) {
                    goPremiumListener.onGoPremiumClicked();
                }
            }
        });
        return goPremiumBanner;
    }

    private boolean isFacebookLoaded() {
        return facebookLoaded;
    }

    private ImageView createMsBannerView(final Context context) {
        ImageView msBannerImage = new ImageView(context);
        msBannerImage.setImageResource(R.drawable.ad_banner);
        msBannerImage.setBackgroundResource(R.color.color_ad_background);
        msBannerImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicking the house banner opens a fixed web page through ACTION_VIEW, started
                // from the context passed to the constructor.
                Intent goMobileIntent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("http://www.dictionary-apps.example/mobile"));
                context.startActivity(goMobileIntent);
            }
        });
        return msBannerImage;
    }

    /**
     * The AdMob view is resumed each time it is shown, because the other show paths pause it while
     * it is hidden. Without a unit id this goes straight to the image fallback.
     */
    private void showAdmobBanner() {
        if (!TextUtils.isEmpty(admobUnitId)) {
            facebookAdView.setVisibility(GONE);
            goPremiumBanner.setVisibility(GONE);
            admobView.setVisibility(VISIBLE);
            admobView.resume();

            // A load is requested only when the refresh rule allows it. For example, a repeat call
            // 800 ms after a still-pending request does nothing, while one after 2000 ms sends a
            // new request.
            if (isAdmobRefreshDue()) {
                admobLoadTime = System.currentTimeMillis();
                admobView.loadAd(new AdRequest.Builder().build());
            }
        } else {
            showFallbackBanner();
        }
    }

    /**
     * An empty placement id falls back to AdMob rather than to the images; showAdmobBanner falls
     * back to the images in turn if its unit id is empty too.
     */
    private void showFacebookBanner() {
        if (!TextUtils.isEmpty(facebookPlacementId)) {
            // Because the flag is cleared here, an already loaded Facebook ad is reloaded whenever
            // more than 1500 ms have passed since the last request.
            facebookLoaded = false;
            facebookAdView.setVisibility(VISIBLE);
            goPremiumBanner.setVisibility(GONE);
            admobView.setVisibility(GONE);
            admobView.pause();

            if (isFacebookRefreshDue()) {
                facebookLoadTime = System.currentTimeMillis();
                facebookAdView.loadAd();
            }
        } else {
            showAdmobBanner();
        }
    }

    private boolean isMultiPaneLayout(Context context) {
        if (context != null) {
            return context.getResources().getBoolean(R.bool.multi_pane_layout);
        }
        return false;
    }

    private void showFallbackBanner() {
        // Clearing the flag lets the next showAdmobBanner request a fresh ad once 1500 ms have
        // passed since the last request.
        admobLoaded = false;
        facebookAdView.setVisibility(GONE);
        admobView.setVisibility(GONE);
        admobView.pause();

        // Only "go-premium" and "ms" change the images, and setting the resource again restores a
        // bitmap that clearImages removed. Any other value leaves both image views as they were,
        // with the ad views already hidden.
        String msBannerType = FirebaseRemoteConfig.getInstance().getString("ms_banner_type");
        if (msBannerType.equals("go-premium")) {
            msBanner.setVisibility(GONE);
            goPremiumBanner.setVisibility(VISIBLE);
            goPremiumBanner.setImageResource(R.drawable.banner_go_premium);
        } else if (msBannerType.equals("ms")) {
            goPremiumBanner.setVisibility(GONE);
            msBanner.setVisibility(VISIBLE);
            msBanner.setImageResource(R.drawable.ad_banner);
        }
    }

    /**
     * Nothing is shown unless AdUtils.showAds allows it; then banner_type decides, and any
     * unlisted value keeps false. For example, "admob-facebook" with only a Facebook id gives
     * true, because either id is enough for the combined types.
     */
    private boolean shouldShowAds(Context context) {
        boolean show = false;
        if (AdUtils.showAds(context)) {
            switch (FirebaseRemoteConfig.getInstance().getString("banner_type")) {
                case "none":
                    show = false;
                    break;
                case "ms":
                    show = true;
                    break;
                case "admob":
                    show = !TextUtils.isEmpty(admobUnitId);
                    break;
                case "facebook":
                    show = !TextUtils.isEmpty(facebookPlacementId);
                    break;
                case "admob-facebook":
                case "facebook-admob":
                    show = !TextUtils.isEmpty(admobUnitId) || !TextUtils.isEmpty(facebookPlacementId);
                    break;
            }
        }
        return show;
    }

    /**
     * A refresh is due on the first request, never while a loaded ad is held, and otherwise only
     * after more than 1500 ms. For example, 1600 ms since the request gives true and exactly 1500
     * ms gives false.
     */
    private boolean isAdmobRefreshDue() {
        if (admobLoadTime == -1) {
            return true;
        }
        if (isAdmobLoaded()) {
            return false;
        }
        // refresh ad if the ad was not loaded after a specified timeframe (from loading it - 1500 ms)
        // do not refresh more often
        return System.currentTimeMillis() - admobLoadTime > 1500;
    }

    private boolean isFacebookRefreshDue() {
        if (facebookLoadTime == -1) {
            return true;
        }
        if (isFacebookLoaded()) {
            return false;
        }
        return System.currentTimeMillis() - facebookLoadTime > 1500;
    }

    /**
     * Releases both ad views and drops this banner's Facebook view from the static list, which
     * otherwise keeps a reference to it.
     */
    public void destroy() {
        admobView.destroy();
        facebookAdView.destroy();
        facebookAds.remove(facebookAdView);
    }

    /**
     * Each call recomputes the choice from current state. The Facebook-first types go to
     * showFacebookBanner and the AdMob-first types to showAdmobBanner; "ms", any other value, or
     * no network go to the image fallback.
     */
    public void updateVisibility(Context context) {
        if (shouldShowAds(context)) {
            setVisibility(View.VISIBLE);
            if (NetworkUtils.isNetworkAvailable(context)) {
                String bannerType = FirebaseRemoteConfig.getInstance().getString("banner_type");
                if (bannerType.equals("facebook") || bannerType.equals("facebook-admob")) {
                    showFacebookBanner();
                } else if (bannerType.equals("admob") || bannerType.equals("admob-facebook")) {
                    showAdmobBanner();
                } else {
                    showFallbackBanner();
                }
            } else {
                showFallbackBanner();
            }
        } else {
            setVisibility(View.GONE);
            // Hiding the whole banner also pauses AdMob and drops both image bitmaps.
            clearImages();
        }
    }

    public void clearImages() {
        if (admobView != null) {
            admobView.pause();
        }
        if (goPremiumBanner != null) {
            goPremiumBanner.setImageBitmap(null);
        }
        if (msBanner != null) {
            msBanner.setImageBitmap(null);
        }
    }

    public void setOnGoPremiumListener(GoPremiumListener listener) {
        this.goPremiumListener = listener;
    }

    public interface GoPremiumListener {
        void onGoPremiumClicked();
    }

    private class AdmobListener extends AdListener {
        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            String bannerType = FirebaseRemoteConfig.getInstance().getString("banner_type");
            if (bannerType.equals("admob-facebook")) {
                showFacebookBanner();
            } else {
                showFallbackBanner();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            goPremiumBanner.setVisibility(GONE);
            msBanner.setVisibility(GONE);
            admobLoaded = true;
        }
    }

    private class FacebookAdListener implements com.facebook.ads.AdListener {
        @Override
        public void onAdLoaded(com.facebook.ads.Ad fbAd) {
            goPremiumBanner.setVisibility(GONE);
            msBanner.setVisibility(GONE);
            facebookLoaded = true;
        }

        @Override
        public void onError(com.facebook.ads.Ad fbAd, com.facebook.ads.AdError error) {
            String bannerType = FirebaseRemoteConfig.getInstance().getString("banner_type");
            if (bannerType.equals("facebook-admob")) {
                showAdmobBanner();
            } else {
                showFallbackBanner();
            }
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad fbAd) {
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad fbAd) {
        }
    }
}

/*
 * Shows the native ad cached in NativeAdManager as a full-screen activity. The open is logged as
 * an AD notification open. The layout's views are filled with the ad's title, social context,
 * body, call-to-action, icon and media, and an AdChoices icon is added. The listed views are then
 * registered so that taps on them go to the ad. When no ad is cached, the layout is shown
 * unfilled.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.List;

public class AdActivityFacebook extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is logged before the layout is set and before the null check, so the open is
        // counted even when no ad is cached.
        AnalyticsHelper.logNotificationOpen(this, "com.fenlerel.msdict.intent.action.AD");
        setContentView(R.layout.ad_activity_facebook);

        ImageView nativeAdIcon = (ImageView) findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = (Button) findViewById(R.id.native_ad_call_to_action);

        final NativeAd nativeAd = NativeAdManager.getInstance().getNativeAd();

        if (nativeAd != null) {
            // Detaches the ad from any view it was registered with earlier, so it can be bound to
            // this activity's views below.
            nativeAd.unregisterView();
            // Setting the Text
            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdBody.setText(nativeAd.getAdBody());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            // Downloading and setting the ad icon.
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

            nativeAdMedia.setNativeAd(nativeAd);

            // Add the AdChoices icon
            LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
            // This view is created for the same ad, so its icon belongs to the ad being shown.
            AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
            adChoicesContainer.addView(adChoicesView);

            // Register the views that react to clicks
            List<View> clickableViews = new ArrayList<View>();
            clickableViews.add(nativeAdIcon);
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdMedia);
            clickableViews.add(nativeAdCallToAction);
            clickableViews.add(nativeAdSocialContext);
            clickableViews.add(nativeAdBody);
            clickableViews.add(nativeAdCallToAction);

            // The decor view is passed as the ad's container, and taps on the views in
            // clickableViews are handled by the ad.
            nativeAd.registerViewForInteraction(getWindow().getDecorView(), clickableViews);
        }
    }
}

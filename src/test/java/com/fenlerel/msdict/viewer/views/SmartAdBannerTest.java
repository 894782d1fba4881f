/*
 * Drives SmartAdBanner, inflated from the article layout, through its ad sources. The AdMob and
 * Facebook stubs' fills flags decide whether a load succeeds at once or fails after 30 seconds of
 * looper time. Remote config values are placed in FirebaseRemoteConfig.serverValues, then fetched
 * and activated before a banner is inflated. tearDown clears the fill flags and the billing stub,
 * then reconnects PremiumManager, so no filling network or owned SKU carries into the next test.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.ads.AdSettings;
import com.fenlerel.billing.BillingClient;
import com.fenlerel.billing.PremiumManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartAdBannerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
    }

    @After
    public void tearDown() {
        AdRequest.fills = AdSettings.fills = false;
        BillingClient.resetForTest();
        PremiumManager.connect(activity, null);
        // Idling runs the billing answers that the reconnect posted now, instead of letting them
        // arrive during the next test.
        shadowOf(getMainLooper()).idle();
        MSDictApp.billingReady = false;
    }

    private static void config(String key, String value) {
        FirebaseRemoteConfig.serverValues.put(key, value);
        // The value is fetched and then activated, the order remote config needs before its
        // getters return the value.
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private SmartAdBanner banner() {
        // Each call inflates a new banner without a parent, so it picks up the config set just
        // before.
        return (SmartAdBanner) LayoutInflater.from(activity).inflate(R.layout.article, null).findViewById(R.id.ad_banner);
    }

    private static void offline(Context context) {
        // A null active network makes the device look offline, which the in-house case in
        // fallbacks relies on.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // Visible children after the answers due within the time: 0 AdMob, 1 Facebook, 2 go-premium, 3 in-house.
    private static String shown(SmartAdBanner b, int seconds) {
        // Advancing the looper clock runs every callback due in that window, including the stubs'
        // 30-second no-fill answers.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        String s = "";
        // Builds a string of visible child indexes; for example, the Facebook and in-house views
        // together give "13".
        for (int i = 0; i < b.getChildCount(); i++) if (b.getChildAt(i).getVisibility() == View.VISIBLE) s += i;
        return s;
    }

    @Test // J10: "admob" with a filling network shows the AdMob view
    public void admobShowsWhenFilled() {
        config("banner_type", "admob");
        AdRequest.fills = true;
        assertEquals("0", shown(banner(), 0));
    }

    @Test // no fill -> go-premium; facebook-admob with Facebook failing -> AdMob; offline -> in-house image
    public void fallbacks() {
        config("banner_type", "admob");
        // AdMob fails only after 30 s, so 31 s of looper time is needed to reach the go-premium
        // view.
        assertEquals("2", shown(banner(), 31));
        config("banner_type", "facebook-admob");
        AdRequest.fills = true;
        SmartAdBanner b = banner();
        // Before Facebook's 30 s failure, its slot shows together with the in-house image; after
        // the failure, the filling AdMob view replaces both.
        assertEquals("13", shown(b, 0));
        assertEquals("0", shown(b, 31));
        config("ms_banner_type", "ms");
        offline(activity);
        // banner_type is still facebook-admob and AdMob still fills, yet offline with
        // ms_banner_type set to ms, only the in-house image shows, and it shows at once.
        assertEquals("3", shown(banner(), 0));
    }

    @Test // premium bought: the banner is gone
    public void goneWhenPremium() {
        BillingClient.ownForTest(AppSettings.getInstance(activity).getSku());
        PremiumManager.connect(activity, null);
        // Idling lets PremiumManager load the owned SKU before the banner is inflated.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, banner().getVisibility());
    }

    // the article fragment in MainActivity hands the banner its listener: go-premium opens the buy
    // screen; closing the screen takes the banner's ad view out of the shared list
    @Test
    public void goPremiumOpensBuyScreen() {
        offline(activity);
        // The ACTION_VIEW intent with an msdict URI opens MainActivity on an article, which
        // creates the fragment that holds the banner.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("msdict://en?apple"))).setup();
        MainActivity main = controller.get();
        shadowOf(getMainLooper()).idle();
        FragmentManager fm = main.getSupportFragmentManager();
        ((DialogFragment) fm.findFragmentByTag("buy")).dismiss(); // shown at start once billing answers
        SmartAdBanner b = (SmartAdBanner) main.findViewById(R.id.ad_banner);
        assertEquals("2", shown(b, 0));
        // The dialog is gone after the dismiss, so the click below is what brings it back.
        assertNull(fm.findFragmentByTag("buy"));
        b.getChildAt(2).performClick();
        assertNotNull(fm.findFragmentByTag("buy"));
        // Checking that the Facebook child is present first shows that the later absence comes
        // from a removal.
        assertTrue(SmartAdBanner.facebookAds.contains(b.getChildAt(1)));
        controller.destroy();
        assertFalse(SmartAdBanner.facebookAds.contains(b.getChildAt(1)));
    }
}

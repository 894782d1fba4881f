/*
 * Tests AdActivityFacebook for the case where the native-ad manager holds an ad and the case where
 * it holds none. open sets the ads library's fill flag and loads through the NativeAdManager
 * singleton. It then idles the main looper so the load completes, clears the recorded analytics
 * events and launches the activity. Exactly one open event must be recorded. texts joins the four
 * ad text views with '|' so a whole screen is compared in one string.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.fenlerel.msdict.viewer.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdActivityFacebookTest {
    @After
    public void tearDown() {
        // The fill flag is static, so it is reset to keep later tests from getting ads.
        AdSettings.fills = false;
    }

    private Activity open(boolean fills) {
        AdSettings.fills = fills;
        NativeAdManager.getInstance().load(RuntimeEnvironment.getApplication());
        shadowOf(getMainLooper()).idle();
        // Cleared after loading, so only events from launching the activity are counted.
        FirebaseAnalytics.events.clear();
        Activity a = Robolectric.buildActivity(AdActivityFacebook.class).setup().get();
        assertEquals(1, FirebaseAnalytics.events.size());
        assertEquals("Notification_AD_Open", FirebaseAnalytics.events.get(0).first);
        return a;
    }

    private static String texts(Activity a) {
        String s = "";
        for (int id : new int[] {R.id.native_ad_title, R.id.native_ad_body, R.id.native_ad_social_context, R.id.native_ad_call_to_action})
            s += ((TextView) a.findViewById(id)).getText() + "|";
        return s;
    }

    @Test // J12
    public void showsLoadedAd() {
        Activity a = open(true);
        NativeAd ad = NativeAdManager.getInstance().getNativeAd();
        // Each view shows the matching field of the held ad, in title, body, social context,
        // call-to-action order.
        assertEquals(ad.getAdTitle() + "|" + ad.getAdBody() + "|" + ad.getAdSocialContext() + "|" + ad.getAdCallToAction() + "|", texts(a));
        // One ad-choices view is added when an ad is shown.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ad_choices_container)).getChildCount());
        // the ad-choices mark leaves room: the button ends on the screen
        View button = a.findViewById(R.id.native_ad_call_to_action);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        assertTrue(button.getHeight() > 0);
        // Window coordinates: the button's top plus its height must not pass the decor view's
        // bottom.
        assertTrue(at[1] + button.getHeight() <= a.getWindow().getDecorView().getHeight());
    }

    @Test // no ad held: the layout shows empty
    public void emptyWithoutAd() {
        Activity a = open(false);
        assertNull(NativeAdManager.getInstance().getNativeAd());
        // Four empty texts, each followed by its separator.
        assertEquals("||||", texts(a));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ad_choices_container)).getChildCount());
    }
}

/*
 * Tests when InterstitialAdManager shows an ad, using remote config values of 3 for the first ad
 * and 4 for the interval. These values are fetched and activated before MainActivity is built, and
 * the static article counter is reset before and after each test. show creates a manager, starts a
 * load and then, for each article, idles the main looper so load callbacks run before it asks
 * shouldShowInterstitial.
 */
package com.fenlerel.monetization;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {
    private MainActivity activity;
    private InterstitialAdManager manager;

    @Before
    public void setUp() {
        FirebaseRemoteConfig.serverValues.put("interstitial_first", "3");
        FirebaseRemoteConfig.serverValues.put("interstitial_interval", "4");
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activateFetched();
        // The counter is static, so it is zeroed to keep earlier tests from shifting the results.
        MSDictApp.interstitialCounter = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Static fill flag, reset so later tests get no ads.
        AdRequest.fills = false;
        MSDictApp.interstitialCounter = 0;
    }

    // One letter per article shown: X where the ad showed.
    private String show(boolean fills, int articles) {
        AdRequest.fills = fills;
        manager = new InterstitialAdManager(activity);
        manager.loadInterstitial(activity);
        String s = "";
        for (int i = 0; i < articles; i++) {
            shadowOf(getMainLooper()).idle();
            s += manager.shouldShowInterstitial(activity) ? "X" : "-";
        }
        return s;
    }

    @Test // J11: counter values 3, 7, 11 show the ad
    public void showsOnRuleArticles() {
        // Thirteen articles: X appears at the 4th, 8th and 12th, matching counter values 3, 7 and
        // 11 for the first value 3 plus steps of interval 4.
        assertEquals("---X---X---X-", show(true, 13));
    }

    @Test // nothing loaded at 3: no ad, the counter steps back two and the next try is two articles later
    public void noFillStepsCounterBack() {
        assertEquals("------", show(false, 6));
        // After six articles with no fill the counter is 3, not 6, because of the step-back
        // described above.
        assertEquals(3, MSDictApp.interstitialCounter);
    }
}

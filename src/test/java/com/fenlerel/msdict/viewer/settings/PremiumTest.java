/*
 * Tests how PremiumManager, AdUtils, TrialManager and MSDictApp decide premium status, ad display,
 * whether premium is required, and the dictionary variant. That state lives in statics and shared
 * preferences, so reset runs both before and after every test. Tests change behaviour by putting
 * strings into settings.values under keys such as full_version, premium_enabled, trial_days and
 * variant.
 */
package com.fenlerel.msdict.viewer.settings;

import android.app.Application;
import android.content.SharedPreferences;

import com.fenlerel.TestUtil;
import com.fenlerel.billing.BillingClient;
import com.fenlerel.billing.PremiumManager;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.core.TrialManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance(app);
    private final SharedPreferences prefs = MSDictApp.getPrefs(app);

    /** An unpaid inventory clears PremiumManager's statics; then a fresh install's prefs. */
    @Before
    @After
    public void reset() throws Exception {
        BillingClient.resetForTest();
        PremiumManager.connect(app, null);
        TestUtil.idleUntil(PremiumManager::isLoaded);
        // premiumRequiredByTrial sets billingReady by hand, so reset clears it as well.
        MSDictApp.billingReady = false;
        prefs.edit().clear().commit();
    }

    @Test
    public void premiumOnlyAfterPurchaseOrFullVersion() throws Exception {
        assertFalse(PremiumManager.isPremium(app));
        assertTrue(AdUtils.showAds(app));
        // The stub copies its purchases when queryInventory is called, so PremiumManager only sees
        // this SKU after it connects again.
        BillingClient.ownForTest(settings.getSku());
        boolean[] done = {false};
        PremiumManager.connect(app, new PremiumManager.PremiumListener() {
            public void onSuccess() { done[0] = true; }
            public void onDone() { }
        });
        TestUtil.idleUntil(() -> done[0]);
        assertTrue(PremiumManager.isPremium(app));
        // A confirmed purchase is expected to be saved under isPremium in the prefs.
        assertTrue(prefs.getBoolean("isPremium", false));
        // This drops both the purchase and the saved flag, so the checks that follow rest on
        // full_version alone.
        reset();
        settings.values.put("full_version", "true");
        assertTrue(PremiumManager.isPremium(app));
        assertFalse(AdUtils.showAds(app));
    }

    @Test
    public void premiumRequiredByTrial() {
        // This is false until billing is ready; once billingReady is set, an unpaid user needs
        // premium even during the trial.
        assertFalse(PremiumManager.isPremiumRequired(app));
        MSDictApp.billingReady = true;
        assertTrue(PremiumManager.isPremiumRequired(app)); // premium model, unpaid: required even in trial
        settings.values.put("premium_enabled", "false");
        // With the premium model off, the trial decides; a fresh install shows all 7 days left.
        assertFalse(PremiumManager.isPremiumRequired(app));
        assertEquals(7, TrialManager.getInstance(app).getTrialDaysLeft());
        // Backdating the trial start by 30 days (30 × 86,400,000 ms) ends the trial, so premium is
        // required again.
        prefs.edit().putLong("trial_msdict_trial", System.currentTimeMillis() - 30 * 86400000L).commit();
        assertTrue(PremiumManager.isPremiumRequired(app));
        // Even though 1000 trial days would cover the 30 days, the test expects the ended trial to
        // stay at 0 days left.
        settings.values.put("trial_days", "1000");
        assertTrue(PremiumManager.isPremiumRequired(app));
        assertEquals(0, TrialManager.getInstance(app).getTrialDaysLeft());
        settings.values.put("trial_enabled", "false");
        assertFalse(PremiumManager.isPremiumRequired(app));
    }

    @Test
    public void variantsFollowSettings() {
        String[] variants = {"collins", "wordnet", "ah_free", "ah_plus", "none"};
        for (String v : variants) {
            settings.values.put("variant", v);
            // The == comparisons test references, which works because v comes from the same array.
            // "none" matches no index, so all four flags must be false. The v argument is the
            // failure message.
            assertArrayEquals(v, new boolean[] {v == variants[0], v == variants[1], v == variants[2], v == variants[3]},
                    new boolean[] {MSDictApp.isCollins(app), MSDictApp.isWordNet(app), MSDictApp.isAhFree(app), MSDictApp.isAhPlus(app)});
        }
    }
}

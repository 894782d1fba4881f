/*
 * Robolectric tests of the buy screen, the fragment tagged "buy" inside MainActivity: the trial
 * label, the price button that appears once billing supplies a price, the analytics event logged
 * on a purchase click, and the trial state after recreation. setUp resets the test billing client,
 * the app's billingReady flag and the recorded analytics, so each test starts before billing has
 * answered. buyView looks the fragment up again on every call and so reflects the current fragment
 * manager.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.TestUtil;
import com.fenlerel.billing.BillingClient;
import com.fenlerel.billing.PremiumManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyDialogFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The billing and analytics state is static and would otherwise carry over from earlier
        // tests.
        BillingClient.resetForTest();
        MSDictApp.billingReady = false;
        FirebaseAnalytics.events.clear();
    }

    private static View buyView(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentByTag("buy").getView();
    }

    // J4: trial days, the price once billing answers; buying runs the flow, answered unpaid: no premium.
    @Test
    public void buyAnsweredUnpaid() throws Exception {
        // The price is registered before the activity is built, so it is already there when the
        // screen asks billing for it.
        BillingClient.setPriceForTest("com.fenlerel.msdict.premium", "$4.99");
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
            new Intent("com.fenlerel.msdict.intent.action.REMOVE_ADS")).setup().get();
        View v = buyView(m);
        assertEquals("Trial: 7 days left", ((TextView) v.findViewById(R.id.trial_days)).getText().toString());
        Button buy = v.findViewById(R.id.buy_button);
        // The buy button becomes visible only once the price has arrived, which can take several
        // looper passes, so the test polls instead of idling once.
        TestUtil.idleUntil(() -> buy.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.progressPrice).getVisibility());
        // The button text is "Only " followed by the price string given above.
        assertEquals("Only $4.99", buy.getText().toString());
        buy.performClick();
        shadowOf(getMainLooper()).idle();
        // The check is on the last recorded event, so events logged earlier during setup do not
        // matter.
        assertEquals("Buy_Screen_Regular_Click", FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1).first);
        assertFalse(PremiumManager.isPremium(m));
        // The default passed here is true, so the assertion holds only if isPremium was actually
        // stored as false.
        assertFalse(MSDictApp.getPrefs(app).getBoolean("isPremium", true));
        // The same view instance shows that the click neither replaced nor dismissed the buy
        // screen.
        assertSame(v, buyView(m));
    }

    // A run-out trial says so, and the buy screen survives a rotation.
    @Test
    public void expiredTrialAndRotation() {
        // Marking the trial as over before the activity starts makes the label show the no-trial
        // text instead of a day count.
        MSDictApp.getPrefs(app).edit().putBoolean("trial_msdict_trial_over", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(getMainLooper()).idle();
        // recreate mimics a configuration change such as a rotation; buyView then has to find the
        // re-created fragment in the new activity.
        c.recreate();
        shadowOf(getMainLooper()).idle();
        TextView trial = buyView(c.get()).findViewById(R.id.trial_days);
        assertEquals(app.getString(R.string.label_about_no_trial), trial.getText().toString());
    }
}

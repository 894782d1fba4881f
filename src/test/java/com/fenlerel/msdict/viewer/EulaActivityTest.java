/*
 * Robolectric tests of EulaActivity as the entry screen. The licence has to be accepted through
 * the checkbox, and after that the screen forwards to MainActivity, OcrCaptureActivity or
 * SpeechSearchActivity depending on the launch action, then finishes. reset runs before and after
 * every test, so the billing client, the premium state and billingReady do not carry over. next
 * checks both the target class and that EulaActivity is finishing.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.billing.BillingClient;
import com.fenlerel.billing.PremiumManager;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {
    private static final String REMOVE_ADS = "com.fenlerel.msdict.intent.action.REMOVE_ADS";

    @Before
    @After
    public void reset() {
        BillingClient.resetForTest();
        // Connecting again after the reset, and idling, lets the premium state pick up the cleared
        // billing answer.
        PremiumManager.connect(RuntimeEnvironment.getApplication(), null);
        shadowOf(getMainLooper()).idle();
        MSDictApp.billingReady = false;
    }

    private static Activity start(String action) {
        return Robolectric.buildActivity(EulaActivity.class, new Intent(action)).setup().get();
    }

    private static Intent next(Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return next;
    }

    // J1: fresh install shows the EULA; the box gates Accept; later starts skip it and route by action.
    @Test
    public void eulaThenRouting() {
        Activity a = start(Intent.ACTION_MAIN);
        CheckBox box = a.findViewById(R.id.checkAccept);
        Button accept = a.findViewById(R.id.buttonAccept);
        assertTrue(((TextView) a.findViewById(R.id.textEula)).getText().toString().contains("End User License Agreement"));
        // The Accept button's enabled state follows the checkbox, and a second click turns it off
        // again.
        assertFalse(accept.isEnabled());
        box.performClick();
        assertTrue(accept.isEnabled());
        box.performClick();
        assertFalse(accept.isEnabled());
        // A click on the disabled button starts nothing and leaves the screen open.
        accept.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        box.performClick();
        accept.performClick();
        // Without premium, the forwarded intent carries REMOVE_ADS in place of the launch action.
        assertEquals(REMOVE_ADS, next(a, MainActivity.class).getAction());

        // Once acceptance is stored, setup alone forwards, and the box and button are never used.
        next(start(Intent.ACTION_MAIN), MainActivity.class);
        // CAM goes to the OCR screen, and without premium it also carries REMOVE_ADS.
        assertEquals(REMOVE_ADS, next(start("CAM"), OcrCaptureActivity.class).getAction());
        next(start("MIC"), SpeechSearchActivity.class);
    }

    // Ads removed by a purchase: the next screen gets the launching action, not REMOVE_ADS.
    @Test
    public void premiumGetsLaunchingAction() {
        // The owned product has to be in place and connected before the EULA starts, so the
        // premium state is known when it forwards.
        BillingClient.ownForTest("com.fenlerel.msdict.premium");
        PremiumManager.connect(RuntimeEnvironment.getApplication(), null);
        shadowOf(getMainLooper()).idle();
        Activity a = start("WIDGET");
        ((CheckBox) a.findViewById(R.id.checkAccept)).performClick();
        a.findViewById(R.id.buttonAccept).performClick();
        // With the purchase owned, the launch action "WIDGET" is passed on unchanged.
        assertEquals("WIDGET", next(a, MainActivity.class).getAction());
    }
}

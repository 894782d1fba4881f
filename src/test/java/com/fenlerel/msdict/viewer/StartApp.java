/*
 * Builds EulaActivity, follows the one activity it starts if there is one, and then works on
 * whichever screen is shown last. That screen's visible non-empty texts are printed by walking the
 * view tree, and its decor view is drawn into a 480 by 800 bitmap. The test makes no assertions;
 * its output is the console text and the image file.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (MSDictApp, then the launcher EulaActivity with the action given
 * in -Dstart.action), prints the visible texts of the screen it ends on and saves a PNG of it.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.action=CAM]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // An empty or missing property keeps ACTION_MAIN as the action.
        String action = System.getProperty("start.action", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!action.isEmpty()) intent.setAction(action);
        ActivityController<EulaActivity> eula = Robolectric.buildActivity(EulaActivity.class, intent).setup();
        Activity shown = eula.get();
        // A started activity exists when the EULA forwards at once; it is built by class name with
        // the forwarded intent, and only this one step is followed.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            System.out.println("EulaActivity opened " + next.getComponent().getClassName() + " " + next.getAction());
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(root);
        // Measuring and laying out at exactly 480 by 800 gives the view tree the bitmap's size
        // before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory has to exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only text views with non-empty text are printed; a view group is then searched depth
        // first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

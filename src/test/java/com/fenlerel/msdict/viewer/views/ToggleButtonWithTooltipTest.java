/*
 * Tests ToggleButtonWithTooltip inside a real activity, with native graphics so that text is
 * actually measured. The show helper sets a 60dp minimum width and wraps content, then idles the
 * looper so that layout, and any line split it causes, is done before the text is read. The tests
 * cover where the line break falls, that the whole text survives as tooltip and content
 * description, how D-pad keys move between the two lines, and that the tooltip survives saved
 * state.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToggleButtonWithTooltipTest {
    private ToggleButtonWithTooltip show(String text) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToggleButtonWithTooltip b = new ToggleButtonWithTooltip(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.minWidth, "60dp").build());
        b.setText(text);
        activity.setContentView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        shadowOf(getMainLooper()).idle();
        return b;
    }

    // J14: split wide text, keep tooltip, D-pad highlight, save and restore
    @Test
    public void splitsKeepsTooltipMovesHighlightAndRestores() {
        String text = "Show the word of the day";
        ToggleButtonWithTooltip b = show(text);
        // The break goes at the space after "word", giving halves of 13 and 10 characters.
        assertEquals("Show the word\nof the day", b.getText().toString());
        assertEquals(text, b.tooltipText.toString());
        assertEquals(text, b.getContentDescription().toString());

        b.setFocusableInTouchMode(true);
        assertTrue(b.requestFocus());
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        // From the top line, UP returns false and DOWN true; from the bottom line it is the
        // reverse. A false return leaves the key unhandled, so focus can move on.
        assertFalse(b.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up));
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down));
        assertFalse(b.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down));
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up));

        Parcelable state = b.onSaveInstanceState();
        ToggleButtonWithTooltip other = show("Other");
        other.onRestoreInstanceState(state);
        // Restoring into a button showing "Other" must bring back the first text as the tooltip.
        assertEquals(text, other.tooltipText.toString());
    }

    // Split rule edges: no usable space, later of two equal spaces, none in the last three chars
    @Test
    public void splitRuleEdges() {
        // With no space anywhere, the text stays on one line, even though it is long.
        assertEquals("Abcdefghijklmnopqrstuvwxyz", show("Abcdefghijklmnopqrstuvwxyz").getText().toString());
        // Either space leaves halves of 10 and 12 characters, and the later space is taken.
        assertEquals("Abcdefghij k\nlmnopqrstu", show("Abcdefghij k lmnopqrstu").getText().toString());
        // The only space sits at index 21 of 24 characters, within the last three, so no split is
        // made.
        assertEquals("Abcdefghijklmnopqrstu vw", show("Abcdefghijklmnopqrstu vw").getText().toString());
    }

    // Text given only by layout attributes is set inside the superclass constructor; the D-pad still moves the highlight
    @Test
    public void textFromAttributesKeepsHalves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ToggleButton's constructor applies textOff before this subclass's field initialisers
        // run, yet the tooltip must still end up holding the full text.
        ToggleButtonWithTooltip b = new ToggleButtonWithTooltip(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.textOff, "Word of the day").build());
        activity.setContentView(b);
        b.setFocusableInTouchMode(true);
        assertTrue(b.requestFocus());
        assertEquals("Word of the day", b.tooltipText.toString());
        // A true return shows there is a lower line for the highlight to move to.
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
    }
}

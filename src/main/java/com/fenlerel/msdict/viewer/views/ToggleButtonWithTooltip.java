/*
 * A ToggleButton whose label is also its tooltip text and content description, with an optional
 * foreground drawable painted over it. When the label has text, onLayout splits the button at 54%
 * of its height into a top and a bottom area. onDraw then draws a separator, four edge strips of
 * the foreground and a highlight over the area chosen by firstActionPerformed, which D-pad up and
 * down switch. onMeasure breaks a label wider than the minWidth attribute into two lines at the
 * whitespace nearest its middle. setText and onMeasure share two flags so the split text is not
 * taken as a new label, and saved state bundles the tooltip text with the superclass state.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton {

    /**
     * Read from android:minWidth in pixels; 0 turns off label splitting in onMeasure.
     */
    private int minWidth;
    protected int tooltipId = -1;
    protected boolean tooltipEnabled = false;
    protected Drawable foreground;
    private ColorStateList textColors;
    private float density;
    /**
     * True once onMeasure has tried to split the current label, so it tries at most once. setText
     * clears it for each new label.
     */
    private boolean textSplit = false;
    /**
     * Set just before onMeasure passes the split text to super.setText. The overridden setText
     * then keeps the original label as tooltip, leaves textSplit alone and clears this flag.
     */
    private boolean splitTextInProgress = false;
    private int textAlpha = 255;
    protected CharSequence tooltipText;
    protected Context context;
    boolean initialized = false;
    /**
     * True selects the top area for the highlight and false the bottom area.
     */
    private boolean firstActionPerformed = true;
    // No initializer: setText can run in the superclass constructor, before field initializers.
    private boolean hasText;
    /**
     * Reused rects keep onDraw free of allocations.
     */
    private Rect drawingRect = new Rect();
    private Rect tempRect = new Rect();
    private Rect bottomRect;
    private Rect topRect;
    private Paint separatorPaint;
    /**
     * Filled by onLayout in the order top, bottom, right, left.
     */
    private Rect[] borderRects;
    private int paddingHorizontal;
    private int separatorY;
    private int separatorEndX;

    public ToggleButtonWithTooltip(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Reapplies the stored colors with textAlpha through super.setTextColor, so the overrides
     * below are not re-entered. It does nothing until initAttributes has set initialized, so
     * earlier color calls only record colors.
     */
    private void applyTextColorAlpha() {
        if (textColors != null)
            if (initialized)
                super.setTextColor(textColors.withAlpha(textAlpha));
    }

    /**
     * Runs after the superclass constructor. It reads tooltipId and the foreground from the
     * MSTwoRowsToolbar styleable, minWidth from android:minWidth and textAllCaps from the
     * AppCompatTextView styleable, recycling each TypedArray after reading. The display metrics
     * are read only for density.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        tooltipId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, -1);
        tooltipEnabled = true;
        Drawable d = a.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
        a.recycle();
        if (d != null)
            setForeground(d);
        TypedArray m = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.minWidth});
        minWidth = m.getDimensionPixelSize(0, 0);
        m.recycle();

        TypedArray toolbarItemTextInfo = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView);
        boolean allCaps = toolbarItemTextInfo.getBoolean(R.styleable.AppCompatTextView_textAllCaps, false);
        toolbarItemTextInfo.recycle();
        if (allCaps) {
            // The upper-case locale is fixed here from the context's configuration.
            setTransformationMethod(new AllCapsTransformationMethod(getContext()));
        }

        density = displayMetrics.density;

        initialized = true;

        topRect = new Rect();
        bottomRect = new Rect();
        separatorPaint = new Paint();
        separatorPaint.setDither(true);
        separatorPaint.setStrokeWidth(1);
        // A one-pixel line in the item separator color, used only for the separator in onDraw.
        separatorPaint.setColor(getResources().getColor(R.color.mstrt_item_separator_color));

        borderRects = new Rect[4];
        for (int i = 0; i < borderRects.length; i++) {
            borderRects[i] = new Rect();
        }

        paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);
    }

    @Override
    protected void drawableStateChanged() {
        if (foreground != null) {
            foreground.setState(getDrawableState());
        }
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public int getMinWidth() {
        return minWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawingRect(drawingRect);
        if (foreground != null) {
            if (hasText) {
                // draw separator
                canvas.drawLine(drawingRect.left + paddingHorizontal, drawingRect.top + separatorY,
                        drawingRect.left + separatorEndX, drawingRect.top + separatorY, separatorPaint);

                // draw outer border
                tempRect.set(borderRects[0]);
                // Each stored rect is copied into tempRect before the inset, so the rects built in
                // onLayout stay unchanged for later frames.
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);
                tempRect.set(borderRects[1]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);
                tempRect.set(borderRects[2]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);
                tempRect.set(borderRects[3]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);

                // draw inner border (selection)
                tempRect.set(firstActionPerformed ? topRect : bottomRect);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);
            } else {
                // Without text there is no top/bottom split, so the foreground fills the drawing
                // rect.
                foreground.setBounds(drawingRect);
                foreground.draw(canvas);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isFocused() && hasText) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!firstActionPerformed) {
                        firstActionPerformed = true;
                        invalidate();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (firstActionPerformed) {
                        firstActionPerformed = false;
                        invalidate();
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        float btnHeight = b - t;
        float btnWidth = r - l;
        separatorEndX = (int) (btnWidth - paddingHorizontal);
        separatorY = (int) (btnHeight * 0.54f);
        topRect.set(0, 0, (int) btnWidth, separatorY);
        bottomRect.set(0, separatorY, (int) btnWidth, (int) btnHeight);
        //top
        borderRects[0].set(0, 0, getWidth(), 1);
        //bottom
        borderRects[1].set(0, (int) btnHeight - 1, (int) btnWidth, (int) btnHeight);
        //right
        borderRects[2].set((int) btnWidth - getPaddingRight() + 1, 0, (int) btnWidth, (int) btnHeight);
        //left
        borderRects[3].set(0, 0, getPaddingLeft() - 1, (int) btnHeight);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMinWidth() > 0) {
            if ((getMeasuredWidth() > getMinWidth()) && !textSplit) {
                if (tooltipEnabled) {
                    textSplit = true;
                    CharSequence text = getText();
                    if (text != null) {
                        int len = text.length();
                        if (len != 0) {
                            int begin = len / 2;
                            int end = (len - 1) / 2;
                            TooltipTextBuilder ttb = new TooltipTextBuilder();
                            // split the text into two lines at the whitespace closest to its middle
                            while ((end > 0) && (begin < len - 3)) {
                                // The whitespace character itself is dropped and the platform line
                                // separator takes its place.
                                if (Character.isWhitespace(text.charAt(begin))) {
                                    ttb.append(text.subSequence(0, begin));
                                    ttb.append(System.getProperty("line.separator"));
                                    ttb.append(text.subSequence(begin + 1, len));
                                    // While the builder is appended to, spansEnabled is true, so
                                    // getSpans reports no TextWatcher spans. It is turned off
                                    // before the builder goes to super.setText, so later lookups
                                    // see every span.
                                    ttb.setSpansEnabled(false);
                                    splitTextInProgress = true;
                                    super.setText(ttb);
                                    break;
                                }
                                if (Character.isWhitespace(text.charAt(end))) {
                                    ttb.append(text.subSequence(0, end));
                                    ttb.append(System.getProperty("line.separator"));
                                    ttb.append(text.subSequence(end + 1, len));
                                    ttb.setSpansEnabled(false);
                                    splitTextInProgress = true;
                                    super.setText(ttb);
                                    break;
                                }
                                begin++;
                                end--;
                            }
                            // Measures again so the size fits the two-line label. If no whitespace
                            // was found, the text is unchanged, and textSplit still blocks further
                            // attempts.
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            try {
                Bundle restoredState = (Bundle) state;
                super.onRestoreInstanceState(restoredState.getParcelable("instanceState"));
                tooltipText = restoredState.getCharSequence("toottipText");
            } catch (Exception ex) {
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        try {
            Parcelable state = super.onSaveInstanceState();
            Bundle savedState = new Bundle();
            savedState.putParcelable("instanceState", state);
            savedState.putCharSequence("toottipText", tooltipText);
            return savedState;
        } catch (Exception ex) {
        }
        return null;
    }

    @SuppressWarnings({"deprecation", "NullableProblems"})
    @Override
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT < 16) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    /**
     * Does not invalidate, so the new selection shows on the next draw.
     */
    public void setFirstActionPerformed(boolean firstActionPerformed) {
        this.firstActionPerformed = firstActionPerformed;
    }

    @Override
    public void setForeground(Drawable foreground) {
        this.foreground = foreground;
        postInvalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null && text.length() != 0) {
            hasText = true;
        }
        if (!splitTextInProgress) {
            setTooltipText(text);
            textSplit = false;
        }
        super.setText(text, type);
        super.setTextOff(null);
        super.setTextOn(null);
        splitTextInProgress = false;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textColors = getTextColors();
        applyTextColorAlpha();
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        textColors = getTextColors();
        applyTextColorAlpha();
    }

    @Override
    public void setTextOff(CharSequence textOff) {
    }

    @Override
    public void setTextOn(CharSequence textOn) {
    }

    @Override
    public void setTooltipText(CharSequence tooltipText) {
        this.tooltipText = tooltipText;
        super.setContentDescription(tooltipText);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.hashCode());
        sb.append(": ");
        sb.append(getText());
        sb.append(" (");
        sb.append(tooltipText);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builder for the split label. While spansEnabled is true, getSpans returns an empty array for
     * TextWatcher and its subtypes; other span types pass through.
     */
    public class TooltipTextBuilder extends SpannableStringBuilder {
        private boolean spansEnabled = true;

        public void setSpansEnabled(boolean spansEnabled) {
            this.spansEnabled = spansEnabled;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public <T> T[] getSpans(int start, int end, Class<T> type) {

            if (spansEnabled && TextWatcher.class.isAssignableFrom(type)) {
                // Array.newInstance builds an empty array of the requested component type, so
                // callers receive a real T[].
                return (T[]) Array.newInstance(type, 0);
            } else {
                return super.getSpans(start, end, type);
            }
        }
    }

    /**
     * Upper-cases displayed text in the locale from construction. On spannable text it re-applies
     * each character's CharacterStyle spans at the same index.
     */
    public static class AllCapsTransformationMethod implements TransformationMethod {
        private final Locale locale;

        public AllCapsTransformationMethod(Context context) {
            locale = context.getResources().getConfiguration().locale;
        }


        public CharSequence getTransformation(CharSequence source, View view) {
            CharSequence allCaps = source;
            if (source instanceof Spannable) {
                Spannable spannableText = (Spannable) source;

                // Styles are collected per character first, because toString drops every span.
                CharacterStyle[][] styles = new CharacterStyle[spannableText.length()][];
                for (int i = 0; i < spannableText.length(); i++) {
                    styles[i] = spannableText.getSpans(i, i + 1, CharacterStyle.class);
                }

                final SpannableStringBuilder spannableStringBuilder =
                        new SpannableStringBuilder(
                                source.toString().toUpperCase(locale));
                for (int i = 0; i < styles.length; i++) {
                    for (CharacterStyle style : styles[i]) {
                        if (style != null) {
                            // Each style is set again as a one-character span at its old index.
                            spannableStringBuilder.setSpan(style, i, i + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
                allCaps = spannableStringBuilder;
            } else if (source != null) {
                allCaps = source.toString().toUpperCase(locale);
            }
            return allCaps;
        }

        /**
         * Focus changes do not affect the transformation.
         */
        public void onFocusChanged(View view, CharSequence sourceText,
                                   boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }
}

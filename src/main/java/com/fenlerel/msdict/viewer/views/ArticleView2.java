/*
 * Displays a PageModel by building a fresh PageLayout, sized to the view's width, on every measure
 * and every draw. The layout supplies the height in onMeasure and paints onto the canvas stored by
 * setCanvas in onDraw. The shared Paint's text size comes from setTextSize or from pinch zoom, and
 * each change requests layout and a redraw so the height is recomputed. The three schedule methods
 * all end in a delayed invalidate.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.fenlerel.layout.PageLayout;
import com.fenlerel.layout.PageModel;
import com.fenlerel.layout.PageRect;

/** Shows a PageModel, laid out by PageLayout at the view's width. */
public class ArticleView2 extends View {
    /**
     * Protected so subclasses can change them; the getters expose them to code that receives this
     * view.
     */
    protected int defaultTextColor = Color.BLACK;
    protected int secondaryTextColor = 0xFF1A5FA8;
    protected int backgroundColor = Color.WHITE;

    /**
     * The single Paint whose text size setTextSize and the zoom gesture change; handed out by
     * getPaint.
     */
    private final Paint paint = new Paint();
    /**
     * Set at the start of each onDraw, so it holds the canvas of the latest draw pass and is null
     * before the first one.
     */
    private Canvas canvas;
    private PageModel page;
    private ScaleGestureDetector zoom;

    public ArticleView2(Context context) {
        this(context, null);
    }

    public ArticleView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts every view at the 16 sp "normal" size.
        setTextSize("normal");
    }

    public void setPage(PageModel page) {
        this.page = page;
        // The measured height depends on the page, so a new page needs a new measure as well as a
        // redraw.
        requestLayout();
        requestRedraw();
    }

    public PageModel getPage() {
        return page;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void requestRedraw() {
        invalidate();
    }

    public void scheduleUpdate(long delayMillis) {
        postInvalidateDelayed(delayMillis);
    }

    public void scheduleScroll(long delayMillis) {
        scheduleUpdate(delayMillis);
    }

    public void scheduleAnimation(long delayMillis) {
        scheduleUpdate(delayMillis);
    }

    /** "small", "normal", "large" or "huge". */
    public void setTextSize(String size) {
        // Any value other than the three named sizes, null included, falls back to 16 sp; for
        // example "large" gives 20 sp, which applyDimension scales by the display's text scale
        // into pixels.
        float sp = "small".equals(size) ? 14 : "large".equals(size) ? 20 : "huge".equals(size) ? 24 : 16;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
        requestRedraw();
    }

    /** Pinch zoom scales the text. */
    public void setZoomEnabled(boolean enabled) {
        // Disabling drops the detector, which makes onTouchEvent skip the gesture step.
        zoom = !enabled ? null : new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales the current pixel size and clamps it to 8..96 px: 20 px at factor 1.5
                // becomes 30, and 80 px at 1.5 would be 120 but stays at 96.
                paint.setTextSize(Math.max(8f, Math.min(96f, paint.getTextSize() * detector.getScaleFactor())));
                requestLayout();
                requestRedraw();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoom != null) {
            // Every event is fed to the detector, but the return value still comes from super, so
            // zoom does not decide whether the event is consumed.
            zoom.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private PageLayout layout(PageRect rect) {
        // A new layout on every call, so it always reflects the current page, width and paint.
        PageLayout layout = new PageLayout(this, rect, null);
        layout.setWidth(rect.getWidth());
        layout.setPage(page);
        return layout;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Lays out at zero height to learn the content height; resolveSize keeps an exact height
        // spec, caps the content height at an at-most spec, and uses it as is when unspecified.
        setMeasuredDimension(width, resolveSize(layout(new PageRect(0, 0, width, 0)).getHeight(), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PageRect rect = new PageRect(0, 0, getWidth(), getHeight());
        // Stored before drawing so the layout, which receives this view, can fetch the canvas
        // through getCanvas.
        setCanvas(canvas);
        layout(rect).draw(rect);
    }
}

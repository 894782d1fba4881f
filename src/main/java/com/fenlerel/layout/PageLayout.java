/*
 * Splits a page into lines as wide as the set width and stacks them one below the other. setWidth
 * and setPage each rebuild the lines at once, so the two may come in either order; nothing is laid
 * out until both a page and a positive width are set. Each line's top is the height of the lines
 * above it. getLastVisibleLineIndex measures against the rect given to the constructor, while draw
 * takes its own rect.
 */
package com.fenlerel.layout;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlerel.msdict.viewer.views.ArticleView2;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a page out as lines at a width with the view's paint: the headword first, then the text,
 * wrapped at spaces. draw() paints onto the view's canvas.
 */
public class PageLayout {
    private final ArticleView2 view;
    private final PageRect rect;
    private final List<LayoutLine> lines = new ArrayList<>();
    private int width;
    private int height;
    private PageModel page;

    public PageLayout(ArticleView2 view, PageRect rect, Object unused) {
        this.view = view;
        this.rect = rect;
    }

    public void setWidth(int width) {
        this.width = width;
        layout();
    }

    public void setPage(PageModel page) {
        this.page = page;
        layout();
    }

    public int getHeight() {
        return height;
    }

    public LayoutLine getLine(int index) {
        return lines.get(index);
    }

    /** The last line that shows, at least in part, inside the rect. */
    public int getLastVisibleLineIndex() {
        int i = 0;
        while (i + 1 < lines.size() && lines.get(i + 1).top < rect.y + rect.height) {
            i++;
        }
        return i;
    }

    private void layout() {
        lines.clear();
        height = 0;
        if (page == null || width <= 0) {
            return;
        }
        Paint paint = view.getPaint();
        // Uses the larger of the font spacing and 1.2 times the text size, rounded up. For
        // example, size 20 and spacing 23.4 give max(23.4, 24) = 24.
        int lineHeight = (int) Math.ceil(Math.max(paint.getFontSpacing(), paint.getTextSize() * 1.2f));
        wrap(paint, page.getWord(), true, lineHeight);
        wrap(paint, page.getText(), false, lineHeight);
    }

    private void wrap(Paint paint, String text, boolean headword, int lineHeight) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        String line = "";
        for (String word : text.trim().split("\\s+")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            // Greedy wrap: a word goes onto the current line unless the joined text would be wider
            // than width. A single word wider than width still gets a line of its own, because a
            // break needs a non-empty line. At width 100, if "a bb" measures 90 and "a bb ccc"
            // measures 130, "a bb" is emitted and "ccc" starts the next line.
            if (!line.isEmpty() && paint.measureText(longer) > width) {
                addLine(line, headword, lineHeight);
                longer = word;
            }
            line = longer;
        }
        addLine(line, headword, lineHeight);
    }

    private void addLine(String text, boolean headword, int lineHeight) {
        lines.add(new LayoutLine(text, headword, height, lineHeight));
        height += lineHeight;
    }

    /** Fills the background (unless 0) and draws the lines that lie wholly inside r. */
    public void draw(PageRect r) {
        Canvas canvas = view.getCanvas();
        Paint paint = view.getPaint();
        if (view.getBackgroundColor() != 0) {
            paint.setColor(view.getBackgroundColor());
            canvas.drawRect(r.x, r.y, r.x + r.width, r.y + r.height, paint);
        }
        // ascent is negative for a normal font, so -ascent is the drop from a line's top to its
        // baseline. The text size is used when ascent is not negative.
        float baseline = -paint.ascent() > 0 ? -paint.ascent() : paint.getTextSize();
        for (LayoutLine line : lines) {
            // Line tops are page coordinates, so r is in page coordinates as well. A line cut by
            // r's edge is not drawn.
            if (line.top >= r.y && line.top + line.height <= r.y + r.height) {
                paint.setColor(line.headword ? view.getSecondaryTextColor() : view.getDefaultTextColor());
                canvas.drawText(line.text, r.x, line.top + baseline, paint);
            }
        }
    }
}

package com.fenlerel.layout;

/** One laid-out line; top and height in page pixels. */
public class LayoutLine {
    public int top;
    public final int height;
    public final String text;
    final boolean headword;

    LayoutLine(String text, boolean headword, int top, int height) {
        this.text = text;
        this.headword = headword;
        this.top = top;
        this.height = height;
    }
}

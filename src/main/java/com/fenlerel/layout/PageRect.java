/*
 * A rectangle in page pixels. Its fields are package-private so that PageLayout can read them
 * directly; the getters only serve other packages.
 */
package com.fenlerel.layout;

public class PageRect {
    int x;
    int y;
    int width;
    int height;

    public PageRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

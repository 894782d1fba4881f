package com.fenlerel.msdict.viewer;

/**
 * One row of the navigation drawer; the id is what DrawerAdapter.getItemId returns.
 */
public abstract class DrawerItem {
    public enum ItemType { TYPE_HEADER, TYPE_ITEM }

    private final String title;
    private final int id;

    DrawerItem(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public abstract ItemType getType();
}

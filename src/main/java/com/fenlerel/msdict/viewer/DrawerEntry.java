/*
 * A drawer row with an icon resource; getType reports TYPE_ITEM, so it is treated as an item, not
 * a header.
 */
package com.fenlerel.msdict.viewer;

public class DrawerEntry extends DrawerItem {
    private final int iconRes;

    public DrawerEntry(String title, int iconRes, int id) {
        super(title, id);
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_ITEM;
    }
}

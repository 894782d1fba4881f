/*
 * A titled drawer row without an icon; getType reports TYPE_HEADER.
 */
package com.fenlerel.msdict.viewer;

public class DrawerSeparator extends DrawerItem {
    public DrawerSeparator(String title, int id) {
        super(title, id);
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_HEADER;
    }
}

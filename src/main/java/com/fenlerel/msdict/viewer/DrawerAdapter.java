/*
 * Builds the navigation drawer's list and renders each row. rebuildItems replaces the list with a
 * fixed order of entries and separators, optionally led by a purchase entry whose label comes from
 * flavor and settings checks. getView inflates a separator or item layout per item type, disables
 * separators, and colors the row at selectedPosition as selected. The purchase label is kept in a
 * field so getView can show it for the entry with id 104. setSelectedPosition does not refresh the
 * list; the new highlight appears the next time rows are drawn.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.PremiumManager;
import com.fenlerel.msdict.viewer.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    private List<DrawerItem> items;
    private Context context;
    private String premiumLabel;
    private int selectedPosition;

    /**
     * Delegates to the two-argument constructor and then rebuilds, so the empty list passed there
     * is replaced at once. The two-argument form keeps the given list without rebuilding.
     */
    public DrawerAdapter(Context context) {
        this(context, new ArrayList<DrawerItem>());
        rebuildItems();
    }

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Uses the title from settings, falling back to the string resource when it is null.
     */
    private void addDictionaryItem(AppSettings settings) {
        String dictionariesLabel = settings.getDictionaryTitle();
        if (dictionariesLabel == null) {
            dictionariesLabel = getStringRes(R.string.drawer_dictionary);
        }
        items.add(new DrawerEntry(dictionariesLabel,
                R.drawable.drawer_icon_selector_dictionary,
                101));
    }

    /**
     * A thesaurus entry is wanted when there is more than one dictionary, not all dictionaries are
     * owned, and the second one requires purchase. The entry is added when shouldAddGoPremium is
     * false, when isWordNet holds without premium, or for the thesaurus case.
     */
    private void addGoPremiumItem(boolean shouldAddGoPremium,
                                  AppSettings settings) {
        boolean shouldAddThesaurus = false;
        if (settings.getDictionaries().length > 1) {
            Dictionary secondDict = settings.getDictionaries()[1];
            if (!MSDictApp.hasAllDictionaries(context)
                    && secondDict.requiresPurchase()) {
                shouldAddThesaurus = true;
            }
        }

        if (!shouldAddGoPremium
                || ((MSDictApp.isWordNet(context)) && !PremiumManager.isPremium(context))
                || shouldAddThesaurus) {

            // Later checks override earlier ones, so the last matching flavor wins; e.g. isWordNet
            // with the go-premium model yields the remove-ads label. premiumLabel keeps its
            // previous value when no entry is added.
            premiumLabel = getStringRes(R.string.drawer_get_full);
            if (settings.isGoPremiumModel()) {
                premiumLabel = getStringRes(R.string.drawer_go_premium);
            }
            if (MSDictApp.isCollins(context)) {
                premiumLabel = getStringRes(R.string.menu_premium_upgrade);
            }
            if (MSDictApp.isWordNet(context)) {
                premiumLabel = getStringRes(R.string.menu_remove_ads);
            }
            if (MSDictApp.isAhPlus(context)) {
                premiumLabel = getStringRes(R.string.menu_get_thesaurus_ah);
            }

            items.add(new DrawerEntry(premiumLabel,
                    R.drawable.drawer_icon_selector_go_premium,
                    104));
        }
    }

    private void addContentsItem(AppSettings settings) {
        // Added only when settings report contents.
        if (settings.hasContents()) {
            String contentsLabel = getStringRes(R.string.drawer_contents);
            items.add(new DrawerEntry(contentsLabel, R.drawable.dict_icons_36,
                    102));
        }
    }

    private void addAboutItem() {
        items.add(new DrawerEntry(getStringRes(R.string.drawer_about),
                R.drawable.drawer_icon_selector_about,
                503));
    }

    private void addFavoritesItem() {
        items.add(new DrawerEntry(getStringRes(R.string.drawer_favorites),
                R.drawable.drawer_icon_selector_favorites,
                202));
    }

    private void addHelpItem() {
        items.add(new DrawerEntry(getStringRes(R.string.drawer_help),
                R.drawable.drawer_icon_selector_help, 502));
    }

    private void addHomeItem() {
        items.add(new DrawerEntry(getStringRes(R.string.drawer_home),
                R.drawable.drawer_icon_selector_home, 100));
    }

    private void addInviteItem() {
        items.add(new DrawerEntry(getStringRes(R.string.invite_friends),
                R.drawable.drawer_icon_selector_invite,
                402));
    }

    private void addRecentItem() {
        items.add(new DrawerEntry(getStringRes(R.string.drawer_recent),
                R.drawable.drawer_icon_selector_recent,
                201));
    }

    /**
     * Separators carry an empty title and id 0, so every separator reports the same item id.
     */
    private void addSeparator() {
        items.add(new DrawerSeparator("", 0));
    }

    private void addWordOfDayItem() {
        items.add(new DrawerEntry(getStringRes(R.string.drawer_word_day),
                R.drawable.drawer_icon_selector_wotd,
                301));
    }

    private void addSettingsItem() {
        items.add(new DrawerEntry(getStringRes(R.string.drawer_settings),
                R.drawable.drawer_icon_selector_settings,
                501));
    }

    /**
     * Starts a new list each time, dropping any list given to the constructor. When present the
     * purchase entry is at position 0, which getView shows in bold. notifyDataSetChanged makes the
     * list redraw with the new items.
     */
    public void rebuildItems() {
        AppSettings settings = AppSettings.getInstance(context);
        final boolean shouldAddGoPremium = MSDictApp.isFullVersion(context);
        items = new ArrayList<DrawerItem>();
        addGoPremiumItem(shouldAddGoPremium, settings);
        addHomeItem();
        addDictionaryItem(settings);
        addContentsItem(settings);
        addFavoritesItem();
        addRecentItem();
        addSeparator();
        addWordOfDayItem();
        addInviteItem();
        addSettingsItem();
        addSeparator();
        addHelpItem();
        addAboutItem();
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getStringRes(int resourceId) {
        return context.getString(resourceId);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        DrawerItem item = (DrawerItem) getItem(position);
        return item.getId();
    }

    /**
     * convertView is ignored, so a new row is inflated on every call. Header rows are disabled so
     * they cannot be clicked or focused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int layoutId = R.layout.drawer_list_item;
        DrawerItem item = (DrawerItem) getItem(position);

        String itemText = item.getTitle();

        switch (item.getType()) {
            case TYPE_HEADER:
                layoutId = R.layout.drawer_list_separator;
                break;

            case TYPE_ITEM:
                layoutId = R.layout.drawer_list_item;
                // The purchase entry displays premiumLabel in place of the title stored in the
                // item.
                if (item.getId() == 104) {
                    itemText = premiumLabel;
                }
                break;

            default:
                break;
        }

        View drawerItem = inflater.inflate(layoutId, parent, false);

        if (item.getType().equals(DrawerItem.ItemType.TYPE_HEADER)) {
            drawerItem.setEnabled(false);
            drawerItem.setFocusable(false);
            drawerItem.setClickable(false);
        } else {
            TextView label = (TextView) drawerItem
                    .findViewById(R.id.drawer_title);
            TextView discountLabel = (TextView) drawerItem
                    .findViewById(R.id.textGoPremiumOff);
            ImageView icon = (ImageView) drawerItem
                    .findViewById(R.id.drawer_icon);
            // Every non-header item must be a DrawerEntry or the cast fails.
            DrawerEntry entryItem = (DrawerEntry) item;
            int iconRes = entryItem.getIconRes();

            if (label != null) {
                label.setText(itemText);

                // Mark the first item with bold
                if (position == 0) {
                    label.setTypeface(null, Typeface.BOLD);
                }

                // If promotion is on, the first item keeps its colors
                if ((position != 0)
                        || (!Notificator.isPromoActive(drawerItem.getContext()))) {
                    // The selected row gets the blue label and a selected icon state; every other
                    // row gets grey and an unselected state.
                    if (position == getSelectedPosition()) {
                        label.setTextColor(drawerItem.getResources().getColor(R.color.color_blue_4));
                        if (icon != null) {
                            icon.setSelected(true);
                        }
                    } else {
                        label.setTextColor(drawerItem.getResources().getColor(R.color.color_grey_4));
                        if (icon != null) {
                            icon.setSelected(false);
                        }
                    }
                }
            }
            if (icon != null) {
                // The icon resource is applied as the background, so the selected state set above
                // chooses the drawable variant.
                icon.setBackgroundResource(iconRes);
            }
        }
        return drawerItem;
    }
}

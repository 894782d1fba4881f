/*
 * Base fragment for paging through articles in a ViewPager. Subclasses inflate the layout and fill
 * the protected view fields; any field left null is skipped by every method here. Page changes
 * update currentPosition, and the title is written from currentWord when a page finishes scrolling
 * or an article is shown. The share button and the promo banner get this fragment as their click
 * listener through bindArrowListeners. Their actions go to the system share sheet and to
 * MainActivity.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pages through articles; subclasses inflate the layout and fill the view fields.
 */
public class ArticlePagerFragment extends Fragment implements View.OnClickListener,
    ViewPager.OnPageChangeListener, BaseArticleFragment.ArticleListener {

    protected ArticleAdapter adapter;
    protected String currentWord;
    protected int currentPosition;
    protected ViewPager pager;
    protected boolean firstLoad;
    protected Toolbar toolbar;
    protected TextView titleText;
    protected ImageView audioIcon;
    protected FloatingActionButton shareButton;
    protected View banner;
    protected TextView swipeText;
    protected ProgressBar progressBar;
    protected TextView bannerText;
    protected TextView promoText;

    // The activity's toolbar serves single-pane screens.
    public void configureToolbar() {
        if (toolbar != null) {
            // The toolbar shows when the multi_pane_layout resource is true and is hidden
            // otherwise.
            toolbar.setVisibility(hasOwnToolbar() ? View.VISIBLE : View.GONE);
        }
    }

    protected View createContentView() {
        // Returns null until onCreateView has returned.
        return getView();
    }

    protected boolean hasOwnToolbar() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Must run after the subclass has set shareButton and banner; a field still null gets no
     * listener.
     */
    protected void bindArrowListeners() {
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
        }
        if (banner != null) {
            banner.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton && currentWord != null) {
            // Shares currentWord as plain text through a chooser with no title. Nothing happens
            // while no word is set.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, currentWord);
            startActivity(Intent.createChooser(send, null));
        } else if (v == banner) {
            ((MainActivity) getActivity()).showBuyDialog();
        }
    }

    @Override
    public void onArticleShown(String word) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The title comes from currentWord, not from the word passed in.
        showTitle();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onArticleShown(word);
        }
    }

    private void showTitle() {
        if (titleText != null && currentWord != null) {
            titleText.setText(currentWord);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging hides the swipe hint, and it stays hidden here. Reaching idle refreshes the
        // title for the page that was selected.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && swipeText != null) {
            swipeText.setVisibility(View.GONE);
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            showTitle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (banner != null) {
            // Checked on every resume, so the banner follows a promo that starts or ends while the
            // screen is away.
            boolean promo = Notificator.isPromoActive(getActivity());
            banner.setVisibility(promo ? View.VISIBLE : View.GONE);
            if (promo && promoText != null) {
                promoText.setText(Notificator.getDiscountText(getActivity(), true));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The share button belongs to the activity and outlives this view.
        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }
    }

    /**
     * Keeps the fragment the pager last made primary, which is the page on screen. It is null
     * until the first setPrimaryItem call.
     */
    public abstract static class ArticleAdapter extends FragmentStatePagerAdapter {
        private Fragment currentFragment;

        public ArticleAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentFragment = (Fragment) object;
        }
    }
}

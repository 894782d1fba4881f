/*
 * Shows the dictionary article for a word picked from a date, as one page of a pager indexed by
 * date. onCreate reads the date from the "date" argument or from saved state, and
 * onSaveInstanceState writes it back under the same key. onCreateView builds the article view and
 * its ArticleController. If word-of-day access is allowed, it then starts a search seeded from
 * that date. A valid result is reported to the WordResolvedListener and its article is opened; an
 * invalid one restarts the search for the same date.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.util.FeatureUtils;
import com.fenlerel.billing.PremiumManager;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.fenlerel.msdict.viewer.views.ArticleView2;

import java.util.Calendar;
import java.util.Random;

public class DateArticleFragment extends BaseArticleFragment {
    /**
     * Callback for the hosting pager; it passes the fragment along with the word so the host can
     * tell which page reported.
     */
    public interface WordResolvedListener {
        public void onWordResolved(String word, BaseArticleFragment fragment);
    }

    private WordResolvedListener wordListener;
    /**
     * Starts at the current time, is overwritten in onCreate from the arguments or saved state,
     * and is the date handed to loadWordOfDay.
     */
    private Calendar calendar = Calendar.getInstance();

    private View createArticleView(LayoutInflater inflater,
        ViewGroup container) {
        // The layout with an ad slot is used only when ads are to be shown and an ad configuration
        // exists; if either check fails, the no-ad layout is inflated.
        boolean hasAd =
            AppSettings.getInstance(getActivity()).getAdConfig() != null;
        return (AdUtils.showAds(getActivity()) &&
            hasAd) ? inflater.inflate(R.layout.article,
                container, false) : inflater.inflate(R.layout.article_no_ad,
                    container, false);
    }

    /**
     * Only the date in milliseconds is stored, under the "date" key that onCreate reads back.
     */
    public static DateArticleFragment newInstance(long date) {
        Bundle args = new Bundle();

        args.putLong("date", date);
        DateArticleFragment f = new DateArticleFragment();
        f.setArguments(args);
        return f;
    }

    private void setupArticle(Bundle savedInstanceState) {
        articleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the article are ignored.
            }
        });
        articleView.setZoomEnabled(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String textSize = pref.getString("TextSize", "normal");
        articleView.setTextSize(textSize);
        // An explicit article URL is opened only on a fresh start; on restore, the controller was
        // already built from the saved state.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                String articleUrl = getArguments().getString("article-url");
                if (articleUrl != null) {
                    controller.openUrl(articleUrl);
                }
            }
        }
    }

    private void loadWordOfDay(final Calendar date) {
        // The search callback calls this method again, so it can run after the fragment is
        // detached; this check stops that call.
        if (!isAdded()) {
            return;
        }

        // Loading goes ahead if either the feature check or the activity's word-of-day setting
        // allows it.
        boolean canLoad = FeatureUtils.isWordOfDayAvailable(getActivity());
        canLoad = canLoad || MainActivity.isWordOfDayEnabled(getActivity());
        if (!canLoad) {
            return;
        }


        this.calendar = date;
        final AppSettings settings = AppSettings.getInstance(getActivity());
        // Seeding from the date means the same date always yields the same sequence of random
        // values, whichever page or restart asks for it.
        Random random = new Random(MSDictApp.SearchTask.getSeed(date));
        if (settings.getDictionaries().length > 1) {
            // Advances the generator when more than one dictionary is available.
            random.nextInt(2);
        }
        MSDictApp.SearchTask st =
            new MSDictApp.SearchTask(getActivity(), settings.getDictionaries(), random) {
            @Override
            public void onFinished() {
                super.onFinished();
                // A null result is dropped. A non-null one is stored as the fragment's word before
                // validation, then reported and opened only if valid; otherwise the search starts
                // again for the same date.
                if (result != null) {
                    DateArticleFragment.this.word = result;
                    if (MSDictApp.SearchTask.isValidWord(result,
                            DateArticleFragment.this.getActivity())) {
                        if (DateArticleFragment.this.wordListener != null) {
                            DateArticleFragment.this.wordListener.onWordResolved(result,
                                DateArticleFragment.this);
                        }
                        DateArticleFragment.this.openWord(result);
                    } else {
                        DateArticleFragment.this.loadWordOfDay(date);
                    }
                }
            }

        };
        AppSettings.getInstance(getActivity()).startSearch(st);
    }

    public void setWordListener(WordResolvedListener wordListener) {
        this.wordListener = wordListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                if (getArguments().containsKey("date")) {
                    long time = getArguments().getLong("date");
                    calendar.setTimeInMillis(time);
                }
            }
        } else {
            if (savedInstanceState.containsKey("date")) {
                calendar.setTimeInMillis(savedInstanceState.getLong("date"));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (useDefaultMenu()) {
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            inflater.inflate(R.menu.toolbar_article_wotd, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // The static retry counter on the search task is reset to zero before this page starts its
        // search.
        MSDictApp.SearchTask.retryCount = 0;
        final View ret = createArticleView(inflater, container);

        articleView = (ArticleView2) ret
            .findViewById(R.id.article);

        controller = new ArticleController(articleView, this, savedInstanceState);
        controller.setArticleLoadedListener(new BaseArticleFragment.ArticleLoader.ArticleLoadedListener() {

            @Override public void onArticleLoaded(String word) {
                // An update deferred while the article loaded is applied once loading ends, before
                // the article listener is told which word is shown.
                if (updatePending) {
                    updateArticle();
                }
                if (articleListener != null) {
                    articleListener.onArticleShown(word);
                }
            }

        });

        setupArticle(savedInstanceState);

        boolean premium = PremiumManager.isPremium(getActivity());
        final AppSettings settings = AppSettings.getInstance(getActivity());
        // The word loads and the options menu is enabled when the user is premium, the feature is
        // not premium-only, or the feature check passes; otherwise the page gets no word.
        if (premium || !settings.isWordOfDayPremium() || FeatureUtils.isWordOfDayAvailable(getActivity())) {
            loadWordOfDay(calendar);
            setHasOptionsMenu(true);
        }

        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (useDefaultMenu()) {
            super.onPrepareOptionsMenu(menu);
        } else {
            MenuItem item = menu.findItem(R.id.menuFavorites);
            // Outside the default menu, the favorites item gets the active star only when the
            // current word is a favorite, and is left unchanged otherwise.
            if (isFavorite()) {
                item.setIcon(getResources().getDrawable(
                    R.drawable.redesign_star_active));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("date", calendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }
}

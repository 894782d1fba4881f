/*
 * Hosts a 365-page pager of word-of-the-day articles with one DateArticleFragment per day: the
 * last page is today and each earlier page is one day further back. dateForPosition and
 * positionForDate convert between a page index and a timestamp. selectedDate holds the shown day:
 * onCreate sets it, onCreateView uses it to pick the start page, and the adapter updates it
 * whenever the primary page changes. The adapter also either copies the new page's word into
 * currentWord or registers this fragment to receive that word later.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.msdict.util.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WordOfTheDayFragment extends ArticlePagerFragment implements DateArticleFragment.WordResolvedListener {
    /**
     * Timestamp of the day shown; kept in step with the primary page and saved under "date".
     */
    private long selectedDate;
    private LinearLayout toolbarContainer;
    private TextView dateText;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Day, full month name and year, with English month names whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);

    // The last page (364) shows today; each earlier page goes one day back.
    private long dateForPosition(int position) {
        // Whole days are subtracted from the current moment, so the time of day is kept; for
        // example, position 362 gives now minus two days of milliseconds.
        Calendar calendar = Calendar.getInstance();
        long milliseconds = calendar.getTimeInMillis();
        long dayDifference = 364 - position;
        long oneDay = 24 * 60 * 60 * 1000L;
        milliseconds = milliseconds - dayDifference * oneDay;
        return milliseconds;
    }

    private int positionForDate(long selectedDate) {
        Calendar calendar = Calendar.getInstance();
        long milliseconds = calendar.getTimeInMillis();
        long oneDay = 24 * 60 * 60 * 1000L;
        // Integer division truncates, so a date 2.5 days ago gives 2 and position 362, and any
        // time within the last day maps to 364.
        long daysDifference = (milliseconds - selectedDate) / oneDay;
        return (int) (364 - daysDifference);
    }

    private void updateDateLabel(long time) {
        Calendar todayCalendar = Calendar.getInstance();

        // Cloning keeps the calendar's settings while leaving todayCalendar at the current moment
        // for the comparison below.
        Calendar calendar = (Calendar) todayCalendar.clone();
        calendar.setTimeInMillis(time);
        dateText.setText(dateFormat.format(calendar.getTime()));

        // The right arrow turns off when the next day would lie after now, as on today's page.
        // Yesterday's page is one day before the moment its timestamp was taken, so adding a day
        // lands before now and the arrow stays on.
        calendar.add(Calendar.DATE, 1);
        if (calendar.after(todayCalendar)) {
            rightArrow.setEnabled(false);
        } else {
            rightArrow.setEnabled(true);
        }
    }

    @Override
    public void onWordResolved(String word, BaseArticleFragment fragment) {
        // Preloaded off-screen pages also resolve words; only the primary page may set
        // currentWord.
        if (fragment == adapter.getCurrentFragment()) {
            this.currentWord = word;
        }
    }

    @Override
    public void configureToolbar() {
        super.configureToolbar();
        ((MainActivity)getActivity()).setBackArrowVisible(true);
        ((MainActivity)getActivity()).setTitle(R.string.label_word_day);
        ((MainActivity)getActivity()).setToolbarElevation((int)DisplayUtils.dpToPx(16.0F));
        ((MainActivity)getActivity()).setArticleMode(true);
    }

    @Override
    protected View createContentView() {
        View ret = super.createContentView();
        if (hasOwnToolbar()) {
            return toolbarContainer;
        } else {
            return ret;
        }
    }

    @Override
    protected void bindArrowListeners() {
        super.bindArrowListeners();
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if (v == leftArrow) {
            // Arrow steps stay within pages 0 to 364, matching the adapter's count of 365; clicks
            // on any other view go to the superclass.
            if (currentPosition > 0) {
                pager.setCurrentItem(currentPosition - 1);
            }
        } else if (v == rightArrow) {
            if (currentPosition < 364) {
                pager.setCurrentItem(currentPosition + 1);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start shows today unless a "date" argument is given, and firstLoad makes
        // onCreateView record the start page; on restore, the saved day is used.
        if (savedInstanceState == null) {
            Calendar calendar = Calendar.getInstance();
            selectedDate = calendar.getTimeInMillis();
            Bundle args = getArguments();
            if (args != null && args.containsKey("date")) {
                selectedDate = args.getLong("date");
            }
            firstLoad = true;
        } else {
            if (savedInstanceState.containsKey("date")) {
                selectedDate = savedInstanceState.getLong("date");
            }
        }
    }

    public static WordOfTheDayFragment newInstance(long selectedDate) {
        Bundle args = new Bundle();
        args.putLong("date", selectedDate);
        WordOfTheDayFragment ret = new WordOfTheDayFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.pager_wotd, container, false);
        toolbarContainer = (LinearLayout) ret.findViewById(R.id.linearToolbarContainer);
        toolbar = (Toolbar) ret.findViewById(R.id.toolbar_article);
        dateText = (TextView) ret.findViewById(R.id.textWotdDate);
        leftArrow = (ImageView) ret.findViewById(R.id.imageArrowLeft);
        rightArrow = (ImageView) ret.findViewById(R.id.imageArrowRight);

        titleText = (TextView) ret.findViewById(R.id.title);
        audioIcon = (ImageView) ret.findViewById(R.id.icon_audio);
        shareButton = (FloatingActionButton) getActivity().findViewById(R.id.fabShare);

        banner = ret.findViewById(R.id.banner);
        swipeText = (TextView) ret.findViewById(R.id.textSwipe);
        progressBar = (ProgressBar)
            ret.findViewById(R.id.progressLoadArticle);
        bannerText = (TextView) banner.findViewById(R.id.textBanner);
        promoText = (TextView) banner.findViewById(R.id.textPromo);

        pager = (ViewPager) ret.findViewById(R.id.pagerArticle);
        bindArrowListeners();

        ((MainActivity)getActivity()).resetSearchView();

        setHasOptionsMenu(false);

        // The child fragment manager holds the nested day pages. The page listener is attached
        // before the adapter, and the start page comes from selectedDate.
        adapter = new WordOfTheDayAdapter(getChildFragmentManager());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(positionForDate(selectedDate));

        if(firstLoad) {
            // On first load, the start position is recorded directly so the arrows step from the
            // right page.
            onPageSelected(positionForDate(selectedDate));
            firstLoad = false;
        }

        return ret;
    }

    @Override
    public void onPageSelected(int position) {
        // Only the position is kept here; selectedDate and the date label change in the adapter's
        // setPrimaryItem.
        this.currentPosition = position;
    }

    @Override
    public void onResume() {
        super.onResume();
        configureToolbar();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("date", selectedDate);
    }

    private class WordOfTheDayAdapter extends ArticlePagerFragment.ArticleAdapter {
        private WordOfTheDayAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public int getCount() {
            return 365;
        }

        @Override public Fragment getItem(int position) {
            DateArticleFragment f = DateArticleFragment.newInstance(dateForPosition(position));
            f.setArticleListener(WordOfTheDayFragment.this);
            return f;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
            Object object) {
            // The pager calls setPrimaryItem repeatedly, so the work runs only when a different
            // page becomes primary.
            if (getCurrentFragment() != object) {
                super.setPrimaryItem(container, position, object);
                selectedDate = dateForPosition(position);

                if (getCurrentFragment() instanceof DateArticleFragment) {
                    DateArticleFragment f = (DateArticleFragment) getCurrentFragment();
                    String wordOfTheDay = f.getWord();
                    // A page that already has a word hands it over and drops the callback;
                    // otherwise this fragment listens so onWordResolved fills currentWord when the
                    // search finishes.
                    if (!TextUtils.isEmpty(wordOfTheDay)) {
                        WordOfTheDayFragment.this.currentWord = wordOfTheDay;
                        f.setWordListener(null);
                    } else {
                        f.setWordListener(WordOfTheDayFragment.this);
                    }
                }

                updateDateLabel(selectedDate);
            }
        }
    }
}

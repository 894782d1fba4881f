/*
 * Shows one article in an ArticleView2 through an ArticleController that is created in
 * onCreateView. The controller reports each loaded word back here: the word is stored, a deferred
 * text-size update is run, and the ArticleListener is told. The listener is either set by the code
 * that creates the fragment or found in onAttach from the parent fragment or the activity.
 * Favorites are a string set in the default shared preferences that the options menu toggles for
 * the current word. openWord and updateArticle need the view created.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.fenlerel.msdict.viewer.views.ArticleView2;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.util.HashSet;
import java.util.Set;

/**
 * One article in an ArticleView2. On its own it shows the "article-url" argument, the plain
 * article that MainActivity opens for ACTION_VIEW.
 */
public class BaseArticleFragment extends Fragment {
    public interface ArticleListener {
        void onArticleShown(String word);
    }

    public interface ArticleLoader {
        interface ArticleLoadedListener {
            void onArticleLoaded(String word);
        }

        void openUrl(String ref);
    }

    protected ArticleView2 articleView;
    protected ArticleController controller;
    protected String word;
    protected boolean updatePending;
    protected ArticleListener articleListener;
    private SmartAdBanner adBanner;

    public String getWord() {
        return word;
    }

    /**
     * Opens the article of a headword in the first dictionary.
     */
    public void openWord(String word) {
        // Needs at least one dictionary in the settings. The ref is the dictionary id, "?", then a
        // type-2 query; for example, id "en" with "ice cream" gives "en?q=ice%20cream&t=2".
        Dictionary dictionary = AppSettings.getInstance(articleView.getContext()).getDictionaries()[0];
        QueryBuilder builder = new QueryBuilder();
        builder.setText(word);
        builder.setType((byte) 2);
        controller.openUrl(dictionary.getId() + "?" + builder.toString());
    }

    /**
     * Applies the stored text size; while an article is loading this waits until it has loaded.
     */
    public void updateArticle() {
        if (controller == null || controller.isLoading()) {
            // The flag is read in the controller's loaded callback, which calls this method again
            // once the article is in.
            updatePending = true;
            return;
        }
        updatePending = false;
        articleView.setTextSize(MSDictApp.getPrefs(articleView.getContext()).getString("TextSize", "normal"));
        articleView.requestRedraw();
    }

    public void setArticleListener(ArticleListener articleListener) {
        this.articleListener = articleListener;
    }

    // Pages inside a pager use the word-of-the-day menu.
    public boolean useDefaultMenu() {
        // True when the fragment stands alone, with no parent fragment.
        return getParentFragment() == null;
    }

    public boolean isFavorite() {
        return word != null && getFavorites().contains(word);
    }

    private Set<String> getFavorites() {
        // The set returned by SharedPreferences must not be changed in place, so
        // onOptionsItemSelected edits a copy.
        return MSDictApp.getPrefs(getActivity()).getStringSet("favorites", new HashSet<String>());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A page restored by its pager was not created through getItem, so it has no listener yet.
        if (articleListener == null) {
            // A parent fragment is preferred over the activity as the listener.
            Object host = getParentFragment() != null ? getParentFragment() : context;
            if (host instanceof ArticleListener) {
                articleListener = (ArticleListener) host;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same rule as DateArticleFragment: the banner layout only when ads show and are configured.
        boolean ad = AdUtils.showAds(getActivity())
            && AppSettings.getInstance(getActivity()).getAdConfig() != null;
        View ret = inflater.inflate(ad ? R.layout.article : R.layout.article_no_ad, container, false);
        articleView = (ArticleView2) ret.findViewById(R.id.article);
        // A saved state makes the controller reopen the saved ref itself. That is why the argument
        // URL below is only opened on a fresh creation, which avoids loading the article twice.
        controller = new ArticleController(articleView, this, savedInstanceState);
        controller.setArticleLoadedListener(new ArticleLoader.ArticleLoadedListener() {
            @Override
            public void onArticleLoaded(String loaded) {
                word = loaded;
                if (updatePending) {
                    updateArticle();
                }
                if (articleListener != null) {
                    articleListener.onArticleShown(loaded);
                }
            }
        });
        String url = getArguments() != null ? getArguments().getString("article-url") : null;
        if (savedInstanceState == null && url != null) {
            controller.openUrl(url);
        }
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adBanner = (SmartAdBanner) view.findViewById(R.id.ad_banner);
        if (adBanner != null) {
            adBanner.setOnGoPremiumListener(new SmartAdBanner.GoPremiumListener() {
                @Override
                public void onGoPremiumClicked() {
                    ((MainActivity) getActivity()).showBuyDialog();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateArticle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menuFavorites || word == null) {
            return super.onOptionsItemSelected(item);
        }
        Set<String> favorites = new HashSet<String>(getFavorites());
        // Toggles the word: remove returns false when the word was absent, and then it is added
        // instead.
        if (!favorites.remove(word)) {
            favorites.add(word);
        }
        MSDictApp.getPrefs(getActivity()).edit().putStringSet("favorites", favorites).apply();
        // Rebuilds the options menu so the favorites item reflects the new state.
        getActivity().supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // controller is null if the view was never created.
        if (controller != null) {
            controller.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adBanner != null) {
            adBanner.destroy();
            // Cleared so a recreated view finds and wires its own banner.
            adBanner = null;
        }
    }
}

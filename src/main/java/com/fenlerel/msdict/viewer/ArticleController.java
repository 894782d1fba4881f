/*
 * Starts article loads through AppSettings and tracks whether one is in progress. Each load result
 * goes to the view and, through the listener, to the fragment. The current ref is saved in a
 * Bundle and reopened when the controller is rebuilt from that Bundle.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;

import com.fenlerel.layout.PageModel;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.fenlerel.msdict.viewer.views.ArticleView2;

/**
 * Loads articles through AppSettings into an ArticleView2 and reports each loaded word.
 */
public class ArticleController implements BaseArticleFragment.ArticleLoader {
    private static final String KEY_REF = "article-ref";

    private final ArticleView2 view;
    private final BaseArticleFragment fragment;
    private ArticleLoadedListener listener;
    private String ref;
    private boolean loading;

    public ArticleController(ArticleView2 view, BaseArticleFragment fragment, Bundle savedState) {
        this.view = view;
        this.fragment = fragment;
        if (savedState != null && savedState.getString(KEY_REF) != null) {
            openUrl(savedState.getString(KEY_REF));
        }
    }

    public void setArticleLoadedListener(ArticleLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void openUrl(String ref) {
        // The ref is stored before the load starts, so saveState keeps it even if the article has
        // not finished loading.
        this.ref = ref;
        loading = true;
        AppSettings.getInstance(view.getContext()).loadArticle(new AppSettings.ArticleLoaderCallback(ref) {
            @Override
            public void onArticleLoaded(String word, PageModel page, String articleRef) {
                loading = false;
                // The view gets the page even when the fragment is detached; only the listener
                // report depends on isAdded.
                view.setPage(page);
                // A fragment that has gone no longer reports.
                if (listener != null && fragment.isAdded()) {
                    listener.onArticleLoaded(word);
                }
            }

            @Override
            public void onFinished() {
                loading = false;
            }
        });
    }

    void saveState(Bundle outState) {
        // Stores null if nothing was opened; the constructor then skips reopening.
        outState.putString(KEY_REF, ref);
    }
}

/*
 * Reads the app's settings once from an XML resource into a name-to-value map that the getters
 * look up, and runs the dictionary engine on top of them. getDictionaries turns the "dictionaries"
 * list and its per-id keys into Dictionary objects with download URLs. A single daemon thread runs
 * searches and article lookups, and a main-thread Handler delivers their results, so callbacks
 * arrive on the main thread in the order the work was submitted.
 */
package com.fenlerel.msdict.viewer.settings;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.layout.PageModel;
import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.dictionary.io.files.DatabaseFiles;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's settings from res/xml/app_settings.xml, and the dictionary engine that works on them.
 * Only the download server and the analytics and alternative-download choices can be overridden by
 * the app's preferences.
 */
public class AppSettings {
    public static final String SCHEME = "msdict://";

    /**
     * One thread, so searches and article loads never overlap and finish in submission order;
     * daemon, so it never holds up JVM exit.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dictionary");
        t.setDaemon(true);
        return t;
    });
    private static AppSettings instance;

    /**
     * Only items with a non-empty value are stored, so get returns null for absent and empty ones
     * alike.
     */
    final Map<String, String> values = new HashMap<>();
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    private AppSettings(Context context) {
        this.context = context;
        XmlResourceParser parser = context.getResources().getXml(R.xml.app_settings);
        try {
            // A later item with the same name overwrites an earlier one; any parse error becomes
            // an IllegalStateException, so a broken resource fails at the first getInstance.
            for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String value = parser.getAttributeValue(null, "value");
                    if (value != null && !value.isEmpty()) {
                        values.put(parser.getAttributeValue(null, "name"), value);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable app settings", e);
        } finally {
            parser.close();
        }
    }

    public static synchronized AppSettings getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // When the context resolves to a different one than the cached instance holds, the
        // settings are parsed again into a new instance.
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    public String get(String key) {
        return values.get(key);
    }

    public boolean is(String key) {
        // parseBoolean gives true only for "true" in any case; a missing key gives false.
        return Boolean.parseBoolean(values.get(key));
    }

    public String getPublicKey() {
        return get("public_key");
    }

    public String getSku() {
        return get("sku");
    }

    public List<String> getAdditionalSkus() {
        String skus = get("additional_skus");
        // Split on commas with no trimming: "a,b" gives [a, b] but "a, b" gives [a, " b"]. Each
        // call returns a new list the caller may change.
        return skus == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(skus.split(",")));
    }

    public String getProductId() {
        return get("product_id");
    }

    public boolean isTrialEnabled() {
        return is("trial_enabled");
    }

    public String getTrialId() {
        return get("trial_id");
    }

    public int getTrialDays() {
        String days = get("trial_days");
        // A non-numeric value throws NumberFormatException; an absent one gives 0, which
        // TrialManager counts as no days left.
        return days == null ? 0 : Integer.parseInt(days);
    }

    public boolean isGoPremiumModel() {
        return is("go_premium_model");
    }

    public String getRegistrationInfo() {
        return get("registration_info");
    }

    public String getRegistrationKey() {
        return get("registration_key");
    }

    public String getRegistrationName() {
        return get("registration_name");
    }

    public String getAdsId() {
        return get("ads_id");
    }

    public String getAdConfig() {
        return get("ad_config");
    }

    public String getAdMobInterstitialId() {
        return get("admob_interstitial_id");
    }

    public String getFacebookInterstitialId() {
        return get("facebook_interstitial_id");
    }

    public String getAdmobUnitId() {
        return get("admob_unit_id");
    }

    public String getFacebookPlacementId() {
        return get("facebook_placement_id");
    }

    public String getDictionaryTitle() {
        return get("dictionary_title");
    }

    public boolean hasContents() {
        return is("has_contents");
    }

    public boolean isWordOfDayPremium() {
        return is("word_of_day_premium");
    }

    /** Download URL = server + database name; the preference "download_server" overrides the setting. */
    public Dictionary[] getDictionaries() {
        String ids = get("dictionaries");
        if (ids == null) {
            return new Dictionary[0];
        }
        // The preference is read on every call, so a changed server takes effect on the next one;
        // withSlash makes "host/files" and "host/files/" alike, so database "en.db" yields
        // "host/files/en.db".
        String server = withSlash(MSDictApp.getPrefs(context).getString("download_server", get("download_server")));
        String alternative = withSlash(get("alternative_download_server"));
        String[] list = ids.split(",");
        Dictionary[] dictionaries = new Dictionary[list.length];
        for (int i = 0; i < list.length; i++) {
            // Each id names the keys "<id>.title", "<id>.database" and "<id>.requires_purchase";
            // the array keeps the listed order, which loadArticle searches in.
            String id = list[i];
            String database = get(id + ".database");
            dictionaries[i] = new Dictionary(id, get(id + ".title"), database,
                    server == null ? null : server + database,
                    alternative == null ? null : alternative + database,
                    is(id + ".requires_purchase"));
        }
        return dictionaries;
    }

    private static String withSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    public String getDatabaseDir() {
        File dir = new File(context.getFilesDir(), "databases");
        // mkdirs runs on each call, so the directory exists before any path under it is used.
        dir.mkdirs();
        return dir.getPath();
    }

    public boolean isDatabaseMissing(String databaseName) {
        // Checks for a regular file, so a directory of that name also counts as missing.
        return !new File(getDatabaseDir(), databaseName).isFile();
    }

    public void closeDatabases() {
        DatabaseFiles.releaseAll();
    }

    /** The entries (headword, article text) of a dictionary's database. */
    public List<String[]> getEntries(Dictionary dictionary) throws IOException {
        return DatabaseFiles.open(new File(getDatabaseDir(), dictionary.getDatabaseName()).getPath());
    }

    /** The entry whose headword is word, exact case first; null when the database lacks it. */
    public String[] findEntry(Dictionary dictionary, String word) throws IOException {
        // A linear scan: an exact headword returns at once, otherwise the first case-insensitive
        // match is kept. E.g. for "Apple" over "apple", "Apple" the second entry wins; over
        // "apple", "APPLE" the first does.
        String[] match = null;
        for (String[] entry : getEntries(dictionary)) {
            if (entry[0].equals(word)) {
                return entry;
            }
            if (match == null && entry[0].equalsIgnoreCase(word)) {
                match = entry;
            }
        }
        return match;
    }

    public static String getArticleRef(String dictionaryId, String word, byte type) {
        return SCHEME + dictionaryId + "?" + new QueryBuilder().setText(word).setType(type);
    }

    /** Draws the task's word on the worker thread, then calls it back on the main thread. */
    public void startSearch(final MSDictApp.SearchTask task) {
        // search runs on the worker; both callbacks then run on the main thread, onSearchComplete
        // before onFinished.
        worker.execute(() -> {
            task.search();
            main.post(() -> {
                task.onSearchComplete();
                task.onFinished();
            });
        });
    }

    /**
     * Resolves the callback's name ("id?query" or an article ref) on the worker thread. An unknown
     * dictionary id searches every dictionary.
     */
    public void loadArticle(final ArticleLoaderCallback callback) {
        // Runs on the calling thread before any work is queued.
        callback.onLoadingStarted();
        worker.execute(() -> {
            String word = null;
            try {
                String name = callback.getName();
                if (name.startsWith(SCHEME)) {
                    name = name.substring(SCHEME.length());
                }
                int q = name.indexOf('?');
                if (q < 0) {
                    throw new IllegalArgumentException("Not an article name: " + callback.getName());
                }
                QueryBuilder query = QueryBuilder.parse(name.substring(q + 1));
                // Set before the search, so an error after this point still passes the word to
                // setWord.
                word = query.getText();
                String id = name.substring(0, q);
                List<Dictionary> dictionaries = new ArrayList<>();
                for (Dictionary d : getDictionaries()) {
                    if (d.getId().equals(id)) {
                        dictionaries.add(d);
                    }
                }
                // An id that matches no dictionary falls back to all dictionaries in their listed
                // order; the first one holding an entry wins.
                if (dictionaries.isEmpty()) {
                    dictionaries.addAll(Arrays.asList(getDictionaries()));
                }
                for (Dictionary d : dictionaries) {
                    String[] entry = findEntry(d, word);
                    if (entry != null) {
                        // The ref uses the entry's own headword, which may differ in case from the
                        // word asked for.
                        deliver(callback, word, entry, getArticleRef(d.getId(), entry[0], query.getType()), null);
                        return;
                    }
                }
                deliver(callback, word, null, null, null);
            } catch (Exception e) {
                // Any failure, from parsing or from reading a database, goes to onError; word is
                // null when it failed before the query was parsed.
                deliver(callback, word, null, null, e);
            }
        });
    }

    private void deliver(ArticleLoaderCallback callback, String word, String[] entry, String ref, Throwable error) {
        main.post(() -> {
            // setWord runs first, then one of onError, onWordNotFound or onArticleLoaded; the
            // finally still runs onFinished if that callback throws.
            try {
                callback.setWord(word);
                if (error != null) {
                    callback.onError(error);
                } else if (entry == null) {
                    callback.onWordNotFound(word);
                } else {
                    callback.onArticleLoaded(entry[0], new PageModel(entry[0], entry[1]), ref);
                }
            } finally {
                callback.onFinished();
            }
        });
    }

    /**
     * Every hook is empty, so callers override only the ones they need.
     */
    public static class ArticleLoaderCallback {
        private final String name;

        public ArticleLoaderCallback(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void onLoadingStarted() {
        }

        public void setWord(String word) {
        }

        public void onArticleLoaded(String word, PageModel page, String ref) {
        }

        public void onWordNotFound(String query) {
        }

        public void onError(Throwable e) {
        }

        public void onFinished() {
        }
    }
}

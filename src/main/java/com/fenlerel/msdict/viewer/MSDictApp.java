/*
 * Application entry point and a set of static flag lookups. onCreate starts Firebase and analytics
 * and, when ads are shown, starts loading a native ad early. The flags are read from AppSettings;
 * the analytics and alternative-download flags let a stored user preference override the settings
 * value. SearchTask draws a random headword and uses the static retryCount, which search,
 * containsWord and isValidWord all share, to move to a different word after a rejected draw.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.billing.PremiumManager;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.monetization.NativeAdManager;
import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class MSDictApp extends Application {
    public static boolean billingReady;
    public static int interstitialCounter;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        AnalyticsHelper.initAnalytics(this);
        if (AdUtils.showAds(this)) {
            // The load is asynchronous, so NativeAdManager holds no ad until its listener reports
            // success.
            NativeAdManager.getInstance().load(this);
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static AppSettings settings(Context context) {
        return AppSettings.getInstance(context);
    }

    public static boolean isFullVersion(Context context) {
        return settings(context).is("full_version");
    }

    public static boolean isPremiumEnabled(Context context) {
        return settings(context).is("premium_enabled");
    }

    public static boolean isAnalyticsEnabled(Context context) {
        // The stored preference wins; the settings value is only the default used when the user
        // has never set it.
        return getPrefs(context).getBoolean("analytics_enabled", settings(context).is("analytics_enabled"));
    }

    public static String getPublisher(Context context) {
        String publisher = settings(context).get("publisher");
        // Falls back to "other" when the settings name no publisher.
        return publisher == null ? "other" : publisher;
    }

    private static boolean isVariant(Context context, String variant) {
        // Calling equals on the constant is false when the setting is null, without throwing.
        return variant.equals(settings(context).get("variant"));
    }

    public static boolean isCollins(Context context) {
        return isVariant(context, "collins");
    }

    public static boolean isWordNet(Context context) {
        return isVariant(context, "wordnet");
    }

    public static boolean isAhFree(Context context) {
        return isVariant(context, "ah_free");
    }

    public static boolean isAhPlus(Context context) {
        return isVariant(context, "ah_plus");
    }

    public static boolean usesPremiumOffer(Context context) {
        return settings(context).is("premium_offer");
    }

    public static boolean usesPremiumUpgrade(Context context) {
        return settings(context).is("premium_upgrade");
    }

    /** Dictionaries that require purchase come with premium (or the full version). */
    public static boolean hasAllDictionaries(Context context) {
        // Returns exactly PremiumManager.isPremium.
        return PremiumManager.isPremium(context);
    }

    public static boolean useAlternativeDownloads(Context context) {
        return getPrefs(context).getBoolean("alternative_downloads", settings(context).is("alternative_downloads"));
    }

    /**
     * Draws a random headword from the dictionaries whose database can be read. AppSettings.startSearch
     * runs search() off the main thread, then onSearchComplete() and onFinished() on it.
     */
    public static class SearchTask {
        /** Invalid draws accepted at most before a word is taken as it is. */
        static final int MAX_RETRIES = 10;
        public static int retryCount;

        private final Context context;
        private final Dictionary[] dictionaries;
        private final Random random;
        private Dictionary dictionary;
        protected String result;
        protected String articleRef;

        public SearchTask(Context context, Dictionary[] dictionaries, Random random) {
            // Keeps the application context when there is one, so the task holds no shorter-lived
            // context.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.dictionaries = dictionaries;
            this.random = random;
        }

        /** Each retry skips retryCount more draws, so it draws a different word. */
        public void search() {
            AppSettings settings = getSettings();
            List<Dictionary> readable = new ArrayList<>();
            for (Dictionary d : dictionaries) {
                try {
                    // A dictionary whose database is missing, is empty or throws while being read
                    // is left out of the draw.
                    if (!settings.isDatabaseMissing(d.getDatabaseName()) && !settings.getEntries(d).isEmpty()) {
                        readable.add(d);
                    }
                } catch (IOException e) {
                    // an unreadable database has no words to draw
                }
            }
            if (readable.isEmpty()) {
                // With nothing readable, result, articleRef and dictionary keep their earlier
                // values, which are null on a new task.
                return;
            }
            // The dictionary is picked before the skipped draws. With a Random in the same state,
            // the same dictionary comes out, and only the word moves with retryCount.
            dictionary = readable.get(random.nextInt(readable.size()));
            try {
                List<String[]> entries = settings.getEntries(dictionary);
                for (int i = 0; i < retryCount; i++) {
                    // Throws away retryCount values. For example, with retryCount 2, the word
                    // comes from the third draw after the dictionary pick.
                    random.nextInt(entries.size());
                }
                result = entries.get(random.nextInt(entries.size()))[0];
                articleRef = AppSettings.getArticleRef(dictionary.getId(), result, (byte) 2);
            } catch (IOException e) {
                result = null;
            }
        }

        public void onSearchComplete() {
        }

        public void onFinished() {
        }

        public String getResult() {
            return result;
        }

        public Dictionary getDictionary() {
            return dictionary;
        }

        public AppSettings getSettings() {
            return AppSettings.getInstance(context);
        }

        /** A miss counts as a retry, so the next draw differs. */
        public boolean containsWord(String ref, Dictionary d) {
            boolean found = false;
            if (ref != null && d != null && ref.indexOf('?') >= 0) {
                // The text after "?" is parsed as a query. For example, "en?q=cat&t=2" looks up
                // "cat". A null ref or dictionary, or a ref with no "?", counts as a miss.
                String word = QueryBuilder.parse(ref.substring(ref.indexOf('?') + 1)).getText();
                try {
                    found = getSettings().findEntry(d, word) != null;
                } catch (IOException e) {
                    found = false;
                }
            }
            if (!found) {
                retryCount++;
            }
            return found;
        }

        /** Depends only on the date: 2024-03-05 gives 20240305. */
        public static long getSeed(Calendar date) {
            // Calendar.MONTH counts from 0, hence the +1. Every call on the same calendar day
            // gives the same value.
            return date.get(Calendar.YEAR) * 10000L + (date.get(Calendar.MONTH) + 1) * 100 + date.get(Calendar.DAY_OF_MONTH);
        }

        public static long getDaySeed() {
            return getSeed(Calendar.getInstance());
        }

        /**
         * A word is valid when it starts with a letter and holds no whitespace. An invalid draw
         * counts as a retry; after MAX_RETRIES the word is accepted so retries end.
         */
        public static boolean isValidWord(String word, Context context) {
            if (word != null && !word.isEmpty() && Character.isLetter(word.charAt(0)) && !word.matches(".*\\s.*")) {
                return true;
            }
            // retryCount is static and is also raised by containsWord, so both kinds of miss count
            // toward one limit. Once it has passed MAX_RETRIES, every invalid word is accepted.
            // For example, "ice cream" (has a space) and "3D" (starts with a digit) are invalid.
            return ++retryCount > MAX_RETRIES;
        }
    }
}

/*
 * Runs the app's main screen: a toolbar, a navigation drawer and a content frame whose fragment
 * showContent swaps, with an empty frame meaning home. Drawer clicks, launch intents and back
 * presses all end in showContent, which also resets the toolbar, the share button and the menu for
 * the new content. The navigation icon serves as both the drawer button and the back arrow, chosen
 * by its progress value. A static instance lets other code reach the live activity, and billing,
 * download and article callbacks rebuild the drawer or open dialogs.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlerel.billing.PremiumManager;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.msdict.viewer.core.TrialManager;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The main screen: toolbar, navigation drawer and one content fragment. An empty content frame is
 * the home screen.
 */
public class MainActivity extends AppCompatActivity implements PremiumManager.PremiumListener,
    BaseArticleFragment.ArticleListener {
    /**
     * Custom actions that handleIntent checks; the WOTD one is what the daily notification sends.
     */
    private static final String ACTION_REMOVE_ADS = "com.fenlerel.msdict.intent.action.REMOVE_ADS";
    private static final String ACTION_WOTD = "com.fenlerel.msdict.intent.action.WOTD";
    private static final String ACTION_LOCATE = "com.fenlerel.msdict.intent.action.LOCATE";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so it
     * is null when no MainActivity exists.
     */
    private static MainActivity instance;

    private Toolbar toolbar;
    private DrawerArrowDrawable navigationIcon;
    private DrawerLayout drawer;
    private DrawerAdapter drawerAdapter;
    private FloatingActionButton fabShare;
    private InterstitialAdManager interstitialAdManager;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * The preference defaults to true, so the word of the day stays on until turned off;
     * Notificator reads it both when scheduling and when the alarm fires.
     */
    public static boolean isWordOfDayEnabled(Context context) {
        return MSDictApp.getPrefs(context).getBoolean("word_of_day_enabled", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        fabShare = (FloatingActionButton) findViewById(R.id.fabShare);
        navigationIcon = new DrawerArrowDrawable(this);
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress above 0 means the icon is drawn as a back arrow, since
                // setBackArrowVisible sets 1 for any content, so the tap acts as Back; at 0 it is
                // the drawer mark and opens the drawer.
                if (navigationIcon.getProgress() > 0) {
                    onBackPressed();
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        drawerAdapter = new DrawerAdapter(this);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                drawerAdapter.setSelectedPosition(position);
                drawerAdapter.notifyDataSetChanged();
                // Only ids 100, 301 and 104 act: 100 shows home, 301 today's word of the day, 104
                // the buy dialog; any other id only closes the drawer and moves the selection.
                if (id == 100) {
                    showContent(null);
                } else if (id == 301) {
                    showContent(WordOfTheDayFragment.newInstance(System.currentTimeMillis()));
                } else if (id == 104) {
                    showBuyDialog();
                }
            }
        });

        // Ads and promo read remote config; its defaults hold until a fetch after boot replaces them.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
        // Loading starts here, before onArticleShown first asks for an interstitial.
        interstitialAdManager = new InterstitialAdManager(this);
        interstitialAdManager.loadInterstitial(this);
        PremiumManager.connect(this, this);

        // Only on a fresh start: after recreation the fragment manager restores the content
        // itself, and running the intent or the download check again would open the screen twice.
        if (savedInstanceState == null) {
            AppSettings settings = AppSettings.getInstance(this);
            // One missing database is enough to start the download service; the break means
            // several missing files still give a single start.
            for (Dictionary dictionary : settings.getDictionaries()) {
                if (settings.isDatabaseMissing(dictionary.getDatabaseName())) {
                    startService(new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class));
                    break;
                }
            }
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Actions are checked in a fixed order; an intent with any other action, such as the
     * launcher's, changes nothing and leaves the current content in place.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_REMOVE_ADS.equals(action)) {
            showBuyDialog();
        } else if (ACTION_WOTD.equals(action)) {
            AnalyticsHelper.logNotificationOpen(this, action);
            showContent(WordOfTheDayFragment.newInstance(System.currentTimeMillis()));
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            BaseArticleFragment article = new BaseArticleFragment();
            Bundle args = new Bundle();
            args.putString("article-url", intent.getData().toString());
            article.setArguments(args);
            showContent(article);
        } else if (ACTION_LOCATE.equals(action)) {
            showContent(null);
        }
    }

    // null shows the home screen.
    private void showContent(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.content_frame);
        FragmentTransaction transaction = fm.beginTransaction();
        if (fragment != null) {
            // replace drops any fragment already in the frame; with null and an empty frame the
            // transaction is empty and only the resets below take effect.
            transaction.replace(R.id.content_frame, fragment);
        } else if (current != null) {
            transaction.remove(current);
        }
        // commitAllowingStateLoss lets this run after the state was saved, such as from
        // onNewIntent, instead of throwing; such a change can be lost if the activity is then
        // recreated.
        transaction.commitAllowingStateLoss();
        // Every switch hides the share button and the toolbar shadow; the arrow shows for any
        // fragment and the drawer mark only for home.
        setArticleMode(false);
        setToolbarElevation(0);
        setBackArrowVisible(fragment != null);
        // each content starts from the app's title and a redrawn menu; a fragment may set its own
        setTitle(R.string.app_name);
        resetSearchView();
    }

    public void showBuyDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Showing a dialog fragment after the state was saved would throw, and the "buy" tag keeps
        // a second dialog from opening on top of the first.
        if (!fm.isStateSaved() && fm.findFragmentByTag("buy") == null) {
            new BuyDialogFragment().show(fm, "buy");
            // Running the pending transaction now puts the tag in place, so an immediate second
            // call, e.g. onSuccess right after a REMOVE_ADS intent, finds it and does nothing.
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then leaves any content for home, and only from home
        // leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
            showContent(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks for a code and checks it with the registration check; the buy screen stays open behind
     * this dialog whatever showPromoPrice is.
     */
    public void showRedeemDialog(boolean showPromoPrice) {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
            .setTitle(R.string.redeem_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name comes from the app settings and only the code is read from the
                    // dialog; on success the drawer is rebuilt through the same onDone path as a
                    // purchase.
                    String name = AppSettings.getInstance(MainActivity.this).getRegistrationName();
                    if (TrialManager.getInstance(MainActivity.this).isRegistered(input.getText().toString(), name)) {
                        onDone();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.redeem_invalid, Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    public void onDatabasesDownloaded() {
        drawerAdapter.rebuildItems();
    }

    // Recreates the content fragment's view so that it reads the databases again.
    public void refreshContent() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null) {
            // Detaching and attaching the same fragment destroys and rebuilds its view while
            // keeping the fragment and its arguments; an empty frame needs nothing.
            getSupportFragmentManager().beginTransaction().detach(current).attach(current)
                .commitAllowingStateLoss();
        }
    }

    /**
     * formatFileSize takes a long, so size is unboxed and must not be null. OK starts the service
     * with the RESUME action, where onCreate sends START; cancel leaves the download stopped.
     */
    public void onDownloadSizeCalculated(Long size) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.download_offer, Formatter.formatFileSize(this, size)))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startService(new Intent("com.fenlerel.msdict.RESUME", null, MainActivity.this,
                        DownloadService.class));
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    // The navigation icon turns from the drawer mark into a back arrow.
    public void setBackArrowVisible(boolean visible) {
        navigationIcon.setProgress(visible ? 1f : 0f);
    }

    public void setToolbarElevation(int elevation) {
        ViewCompat.setElevation(toolbar, elevation);
    }

    // Article screens show the share button.
    public void setArticleMode(boolean articleMode) {
        fabShare.setVisibility(articleMode ? View.VISIBLE : View.GONE);
    }

    public void resetSearchView() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onArticleShown(String word) {
        // Null after onDestroy, so an article shown after that is ignored; the word is not used
        // here.
        if (interstitialAdManager != null) {
            interstitialAdManager.shouldShowInterstitial(this);
        }
    }

    // Billing has answered.
    @Override
    public void onSuccess() {
        drawerAdapter.rebuildItems();
        // The drawer is rebuilt on every billing answer, and the buy dialog opens only when
        // PremiumManager says premium is needed; showBuyDialog keeps it from opening twice.
        if (PremiumManager.isPremiumRequired(this)) {
            showBuyDialog();
        }
    }

    // A purchase went through.
    @Override
    public void onDone() {
        drawerAdapter.rebuildItems();
    }

    @Override
    protected void onDestroy() {
        // Released before the field is cleared, so onArticleShown's null check then skips the ad.
        interstitialAdManager.release();
        interstitialAdManager = null;
        // A newer MainActivity may already have set instance in its onCreate; clearing only our
        // own keeps that one reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}

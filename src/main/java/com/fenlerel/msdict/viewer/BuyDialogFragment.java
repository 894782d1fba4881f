/*
 * Shows a purchase dialog whose layout, labels and styling depend on the flavor checks in
 * MSDictApp, on trial and registration state, and on whether a promotion is active. onCreate
 * decides isPremium and showPromoPrice and builds the resize and dismiss listeners. onCreateDialog
 * supplies a transparent, untitled window, and onCreateView inflates the layout chosen by
 * getBuyLayoutId and binds views, any of which may be absent from that layout. onResume applies
 * promo styling and calls loadPrice, which connects to PremiumManager; on success showBuyButton
 * fills in the price and wires the purchase click. On dismiss the host activity may be finished,
 * and a close event is logged unless buy was tapped.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.billing.PremiumManager;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.fenlerel.msdict.viewer.core.TrialManager;

import java.util.HashMap;

public class BuyDialogFragment extends DialogFragment {

    private RelativeLayout relativeTop;
    private TextView titleView;
    private TextView discountView;
    private ProgressBar progressBar;
    private Button buyButton;
    private ImageView closeImage;
    private ImageView appIcon;
    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private TextView trialDaysTop;
    private TextView trialDays;
    private TextView redeemCodeView;
    private View noAdsSection;
    private View audioSection;
    /**
     * Set from onCreate to the finish-on-expiry listener; a later public setDismissListener call
     * replaces that behaviour. Called from onDismiss only while the fragment is still attached.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private View.OnLayoutChangeListener layoutChangeListener;
    private AppSettings settings;
    private TrialManager trialManager;
    /**
     * Selects the go_premium layout when no flavor check matches, skips trial text, redeem and
     * section hiding in onCreateView, and stops shouldFinishActivity from ever returning true.
     */
    private boolean isPremium;
    /**
     * True only when the trial is enabled and the stored registration fails
     * TrialManager.isRegistered; forwarded to MainActivity.showRedeemDialog.
     */
    private boolean showPromoPrice;
    /**
     * Reset each time the view is created and set by the buy click, so onDismiss logs a close
     * event only when the user left without tapping buy.
     */
    private boolean buyClicked;
    /**
     * Read once in onCreate so the promo or regular analytics label stays fixed for the dialog,
     * while onResume and showBuyButton query Notificator again each time.
     */
    private boolean isPromo;

    public BuyDialogFragment() {
    }

    /**
     * Looks up the regular price by the current product id in PremiumManager.getDetails, renders
     * it followed by two non-breaking spaces and the bold, colored final price, then strikes
     * through the first priceText.length() characters. Example: "$4.99" and "$2.99" give the span
     * 0..5 over "$4.99". The offsets line up only while the price text contains no HTML markup or
     * entities. With no details map the button text is left unchanged.
     */
    private void showDiscountedPrice(String finalPrice) {
        AppSettings settings = AppSettings.getInstance(getActivity());
        HashMap<String, String> list = PremiumManager.getDetails();
        if(list == null){
            return;
        }
        String priceText = list.get(settings.getProductId());
        //Get previous price with strike- through and new discounted price
        Spanned text = Html
                .fromHtml(priceText
                        + "&nbsp;&nbsp;<b><font color=\""
                        + (MSDictApp.isAhFree(getActivity()) ? "#5c5254"
                        : "#fee92c") + "\">" + finalPrice + "</font></b>");
        // SPANNABLE makes getText return a Spannable, which the cast below and setSpan depend on.
        buyButton.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) buyButton.getText();
        spannable.setSpan(new StrikethroughSpan(), 0, priceText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Checks run in order and the first match wins, so a flavor layout beats isPremium; get_full
     * is used only when nothing matches.
     */
    private int getBuyLayoutId() {
        if (MSDictApp.isCollins(getContext()))
            return R.layout.go_premium_collins;
        else if (MSDictApp.isWordNet(getContext()))
            return R.layout.go_premium_wordnet;
        else if (MSDictApp.isAhFree(getContext()))
            return R.layout.go_premium_ah_free;
        else if (MSDictApp.isAhPlus(getContext()))
            return R.layout.go_premium_ah_plus;
        else if (isPremium)
            return R.layout.go_premium;
        return R.layout.get_full;
    }

    /**
     * Zero or negative days give the no-trial label; otherwise the day count is formatted into the
     * trial string, e.g. 5 days left yields that string with 5.
     */
    private String getTrialText() {
        int trialDaysLeft = trialManager.getTrialDaysLeft();
        if (trialDaysLeft <= 0) {
            return getString(R.string.label_about_no_trial);
        } else {
            return String.format(getString(R.string.label_about_trial_period),
                    trialDaysLeft);
        }
    }

    /**
     * Only hidden when no ads id is configured; the section view may not exist in every layout.
     */
    private void hideNoAdsSection() {
        if ((settings.getAdsId() == null) && (noAdsSection != null)) {
            noAdsSection.setVisibility(View.GONE);
        }

    }

    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Swaps the button for a spinner until PremiumManager reports success. The isAdded check keeps
     * showBuyButton from touching views and resources after the fragment has been detached. Only
     * onSuccess brings the button back.
     */
    private void loadPrice() {
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.GONE);
        PremiumManager.connect(getActivity(),
                new PremiumManager.PremiumListener() {
                    @Override
                    public void onSuccess() {
                        if (isAdded()) {
                            showBuyButton();
                        }
                    }

                    @Override
                    public void onDone() {

                    }
                });
    }

    /**
     * Taps reach the redeem dialog only when the host is a MainActivity; other hosts ignore them.
     */
    private void setupRedeemClick() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showRedeemDialog(showPromoPrice);
                    }
                }
            });
        }

    }

    /**
     * Button text priority: with no price the plain go-premium title is shown; during a promo the
     * struck-through discounted text; otherwise the price formatted into the "only" string. The
     * click marks buyClicked before logging so onDismiss skips its close event.
     */
    private void showBuyButton() {
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        String title = getString(R.string.label_go_premium);
        String price = PremiumManager.getPrice();
        if (price != null) {
            if (Notificator.isPromoActive(getActivity())) {
                showDiscountedPrice(price);
            } else {
                String finalPrice = String.format(getString(R.string.only),
                        price);
                buyButton.setText(finalPrice, TextView.BufferType.SPANNABLE);
            }
        } else {
            buyButton.setText(title);
        }
        // Click on buy button
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyClicked = true;
                if (isPromo) {
                    AnalyticsHelper.logEvent(getActivity(), "Buy_Screen_Promo_Click");
                } else {
                    AnalyticsHelper.logEvent(getActivity(), "Buy_Screen_Regular_Click");
                }
                //Start get purchase process
                if (!(getActivity() instanceof PremiumManager.PremiumListener)) {
                    throw new IllegalStateException("BuyDialogFragment must be called from activity that implements PremiumManager.PremiumListener.");
                }

                try {
                    PremiumManager.purchase(getActivity(), false, (PremiumManager.PremiumListener) getActivity());
                } catch (IllegalStateException e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Every view is null-checked because each flavor layout has a different subset of them. The
     * bottom trial line is hidden only when the top one exists, so one of the two stays visible.
     */
    private void applyPromoStyle() {
        if (discountView != null) {
            discountView.setVisibility(View.VISIBLE);
            discountView.setText(Notificator.getDiscountText(getActivity(), true));
        }
        if (trialDaysTop != null) {
            trialDaysTop.setVisibility(View.VISIBLE);
            if (trialDays != null) {
                trialDays.setVisibility(View.GONE);
            }
        }
        if (relativeTop != null) {
            relativeTop.setBackgroundResource(R.drawable.redesign_buy_background_promo);
        }
        if (appIcon != null) {
            appIcon.setImageResource(R.drawable.redesign_buy_crown_promo);
        }
        if (buyButton != null) {
            buyButton.setBackgroundResource(R.color.color_red_1);
        }
        if (offlineIcon != null) {
            offlineIcon.setImageResource(R.drawable.redesign_buy_tick_promo);
        }
        if (supportIcon != null) {
            supportIcon.setImageResource(R.drawable.redesign_buy_tick_promo);
        }
        if (noAdsIcon != null) {
            noAdsIcon.setImageResource(R.drawable.redesign_buy_tick_promo);
        }
        if (audioIcon != null) {
            audioIcon.setImageResource(R.drawable.redesign_buy_tick_promo);
        }
    }

    private void applyTodayOnlyStyle() {
        if (titleView != null) {

            // Builds "GET" plus the short discount text and drops one trailing "!", e.g. " 50%
            // OFF!" becomes "GET 50% OFF".
            String title = "GET" + Notificator.getDiscountText(getActivity(), false);
            if (title.endsWith("!")) {
                title = title.substring(0, title.length() - 1);
            }
            titleView.setText(title);
        }
        if (discountView != null) {
            discountView.setText(getString(R.string.today_only));
        }
    }

    /**
     * Same title and today-only label as applyTodayOnlyStyle, plus red text on the discount label.
     */
    private void applyRedStyle() {
        if (titleView != null) {

            String title = "GET" + Notificator.getDiscountText(getActivity(), false);
            if (title.endsWith("!")) {
                title = title.substring(0, title.length() - 1);
            }
            titleView.setText(title);
        }
        if (discountView != null) {
            discountView.setText(getString(R.string.today_only));
            discountView.setTextColor(getResources().getColor(
                    R.color.color_red_1));
        }
    }

    /**
     * True only when not premium, registration info exists, the stored key and name fail the
     * registration check and no trial days remain. Singletons are fetched fresh here rather than
     * taken from the fields.
     */
    private boolean shouldFinishActivity() {
        boolean shouldFinishActivity = false;
        if (!isPremium) {
            TrialManager trialManager = TrialManager.getInstance(getActivity());
            AppSettings settings = AppSettings.getInstance(getActivity());
            if (settings.getRegistrationInfo() != null) {
                int daysLeft = trialManager.getTrialDaysLeft();
                if (!trialManager.isRegistered(settings.getRegistrationKey(),
                        settings.getRegistrationName())
                        && (daysLeft <= 0)) {
                    shouldFinishActivity = true;
                }
            }
        }
        return shouldFinishActivity;
    }

    /**
     * Caps width at 400dp and height at 650dp (600dp for isAhPlus), converting to pixels by
     * density; a smaller screen dimension stays MATCH_PARENT. Example: density 2 on an 800x1000dp
     * screen gives 800x1300 px. The catch covers there being no dialog or window yet.
     */
    public void setMultiPaneSize() {
        try {
            int heightDpWithoutNotifications = 650;
            if (MSDictApp.isAhPlus(getActivity())) {
                heightDpWithoutNotifications = 600;
            }

            Configuration configuration = getResources().getConfiguration();
            float scaleD = getResources().getDisplayMetrics().density;
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (configuration.screenWidthDp > 400) {
                width = Math.round(400 * scaleD);
            }

            if (configuration.screenHeightDp > heightDpWithoutNotifications) {
                height = Math.round(heightDpWithoutNotifications * scaleD);
            }

            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException ex) {
            //Do nothing
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Fills the whole screen in pixels and anchors the window to the bottom; e.g. 360x640dp at
     * density 3 gives 1080x1920 px.
     */
    public void setSinglePaneSize() {
        try {
            Configuration configuration = getResources().getConfiguration();
            float scaleD = getResources().getDisplayMetrics().density;
            getDialog()
                    .getWindow()
                    .setLayout(
                            Math.round(configuration.screenWidthDp
                                    * scaleD),
                            Math.round(configuration.screenHeightDp
                                    * scaleD));
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        } catch (NullPointerException ex) {
            //Do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null guards keep instances already assigned rather than fetching the singletons
        // again.
        if (settings == null) {
            settings = AppSettings.getInstance(getContext());
        }

        if (trialManager == null) {
            trialManager = TrialManager.getInstance(getContext());
        }

        // With the trial enabled, isPremium comes from the go-premium model or isAhPlus. Otherwise
        // it is set true for the listed flavors and stays false for the rest.
        if (settings.isTrialEnabled()) {
            showPromoPrice = false;
            isPremium = (AppSettings.getInstance(getContext()).isGoPremiumModel()) || (MSDictApp.isAhPlus(getContext()));
            if (!trialManager.isRegistered(settings.getRegistrationKey(), settings.getRegistrationName())) {
                showPromoPrice = true;
            }
        } else if ((MSDictApp.usesPremiumOffer(getActivity()) || MSDictApp.isCollins(getActivity()) || MSDictApp.usesPremiumUpgrade(getActivity())) ||
                (MSDictApp.isAhFree(getActivity()))) {
            isPremium = true;
        }

        // Resizes the window on every layout change of the root view, choosing the mode from the
        // multi_pane_layout boolean resource.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr,
                                       int oldb) {
                if (isMultiPane()) {
                    setMultiPaneSize();
                } else {
                    setSinglePaneSize();
                }
            }
        };

        setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldFinishActivity()) {
                    if (isAdded()) {
                        // The isAdded check prevents calling finish on a null activity after
                        // detach.
                        getActivity().finish();
                    }
                }
            }
        });

        isPromo = Notificator.isPromoActive(getActivity());
    }

    /**
     * Returns a title-less dialog with a transparent background so the inflated layout supplies
     * its own look; DialogFragment replaces the placeholder content with the view from
     * onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout placeholder = new RelativeLayout(getActivity());
        placeholder.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(placeholder);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Every findViewById result may be null since the chosen layout varies by flavor.
        View root = inflater.inflate(getBuyLayoutId(), container, false);
        relativeTop = (RelativeLayout) root
                .findViewById(R.id.relativeTop);
        appIcon = (ImageView) root.findViewById(R.id.app_icon);
        titleView = (TextView) root.findViewById(R.id.title);
        discountView = (TextView) root
                .findViewById(R.id.textDiscount);
        progressBar = (ProgressBar) root
                .findViewById(R.id.progressPrice);
        buyButton = (Button) root.findViewById(R.id.buy_button);
        closeImage = (ImageView) root.findViewById(R.id.imageClose);
        offlineIcon = (ImageView) root
                .findViewById(R.id.icon_offline);
        supportIcon = (ImageView) root
                .findViewById(R.id.icon_support);
        noAdsIcon = (ImageView) root
                .findViewById(R.id.icon_noads);
        audioIcon = (ImageView) root
                .findViewById(R.id.icon_audio);
        trialDaysTop = (TextView) root
                .findViewById(R.id.trial_days_top);
        trialDays = (TextView) root.findViewById(R.id.trial_days);
        redeemCodeView = (TextView) root
                .findViewById(R.id.redeem_code);
        noAdsSection = root.findViewById(R.id.section_noads);
        audioSection = root.findViewById(R.id.section_audio);
        buyClicked = false;

        // Start listeners
        if (closeImage != null) {
            closeImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Non-premium layouts get trial text, the redeem click and section hiding; the audio
        // section is hidden unconditionally there.
        if (!isPremium) {
            if (trialDaysTop != null) {
                trialDaysTop.setText(getTrialText());
                trialDays.setText(getTrialText());
            }
            setupRedeemClick();
            hideNoAdsSection();
            hideAudioSection();
        }
        // End listeners

        root.addOnLayoutChangeListener(layoutChangeListener);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss of a dialog destroyed with its activity arrives after the detach.
        if (!isAdded()) {
            return;
        }
        // The custom listener runs first, then the close event is logged only if buy was not
        // tapped.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        if (!buyClicked) {
            if (isPromo) {
                AnalyticsHelper.logEvent(getActivity(), "Buy_Screen_Promo_Close");
            } else {
                AnalyticsHelper.logEvent(getActivity(), "Buy_Screen_Regular_Close");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Flavor order decides the promo look: isAhFree first, then isCollins, else the general
        // promo style.
        if (Notificator.isPromoActive(getActivity())) {
            if (MSDictApp.isAhFree(getActivity())) {
                applyTodayOnlyStyle();
            } else if (MSDictApp.isCollins(getActivity())) {
                applyRedStyle();
            } else {
                applyPromoStyle();
            }
        }
        // Runs on every resume, so the price is reloaded whenever the dialog returns to the
        // foreground.
        loadPrice();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the resize listener added in onCreateView; the guard covers a view that was
        // never created.
        if ((getView() != null) && (layoutChangeListener != null)) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}

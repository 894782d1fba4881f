/*
 * Tracks whether the user has bought the in-app upgrade, keeping the answer in static fields and
 * in the "isPremium" shared preference. connect builds a BillingClient from the settings' public
 * key and SKU, then queries inventory after setup, retrying once in the other query mode on
 * failure. Results flow into applyPurchaseResult, which sets the purchase flag, saves it, marks
 * MSDictApp.billingReady, notifies the listener and sets loaded. startPurchase and getClient use
 * the static client, so connect has to run first. isPremiumRequired combines billing readiness,
 * trial state and the stored purchase flag.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.fenlerel.msdict.viewer.core.TrialManager;

import java.util.HashMap;
import java.util.List;

public class PremiumManager {

	/**
	 * Holds the purchase state itself: true once a purchase is found in inventory, completed in
	 * the purchase flow or read from preferences.
	 */
	private static boolean premiumChecked = false;
	private static boolean premium = false;
	private static String price = null;
	private static String sku;
	private static BillingClient client;
	/**
	 * False from the start of connect until applyPurchaseResult finishes.
	 */
	private static boolean loaded;

	public static HashMap<String, String> getDetails()
	{
		return details;
	}

	/**
	 * Maps each additional SKU to its price string; null until cacheSkuDetails first runs, then
	 * replaced as a whole.
	 */
	private static HashMap<String, String> details;

	public static void purchase(Activity activity, boolean finishActivity, PremiumListener onUpgradedListener) {
		startPurchase(activity, finishActivity, onUpgradedListener);
	}
	
	public static void connect(final Context context, final PremiumListener listener)
	{
		prepare(context);

		// Reset so isLoaded reports false while the new setup and query run.
		loaded = false;

		final AppSettings settings = AppSettings.getInstance(context);
		final String base64Public = settings.getPublicKey();
        final String localSku = PremiumManager.sku = settings.getSku();

		// Each call replaces the shared client; the callbacks check it for null before use.
		client = new BillingClient(context, base64Public);
		client.enableDebugLogging(true);
		client.startSetup(new BillingClient.SetupListener() {
			@Override
			public void onSetupFinished(PurchaseResult paramPurchaseResult) {
				if(paramPurchaseResult.isSuccess() && client != null){
					final List<String> additionalSkuList = settings.getAdditionalSkus();
					if(localSku!=null){
						// When the client is busy or not ready, no query is made and the listener
						// is never called.
						if (!client.isBusy() && client.ready) {
							client.queryInventory(true, additionalSkuList, new BillingClient.InventoryListener() {
								@Override
								public void onInventoryLoaded(PurchaseResult result, Inventory inventory) {
									if(client != null){
										// retry once with the other query mode if the first query failed
										if (result.isFailure() && !client.isBusy() && client.ready){
											client.queryInventory(false, additionalSkuList, new BillingClient.InventoryListener(){
												@Override
												public void onInventoryLoaded(PurchaseResult result, Inventory inventory) {
													if(!result.isFailure()){
														applyPurchaseResult(context, inventory, listener);
													}
												}
											});
										}else{
                                            // Prices for all additional SKUs and the main SKU are
                                            // cached before the result is applied, so getPrice and
                                            // getDetails are filled when the listener runs.
                                            if(inventory != null) {
                                                PremiumManager.cacheSkuDetails(additionalSkuList, inventory);
                                                final SkuDetails skuDetails = inventory.getSkuDetails(localSku);
                                                if (skuDetails != null) {
                                                    PremiumManager.price = skuDetails.getPrice();
                                                }
                                            }
                                            applyPurchaseResult(context, inventory, listener);
										}
									}
								}
							});
						}
					}
				}
			}
		});
	}

	public static boolean checkPremium(final Context context) {

		// Once the flag is true, preferences are not read again; a null context skips the read.
		if (!premiumChecked  && context!=null) {
			premiumChecked = MSDictApp.getPrefs(context).getBoolean("isPremium", false);
		}
		// Returns the inverse of premiumChecked, so the result is true when no purchase is
		// recorded.
		premium = premiumChecked ? false : true;
		return premium;
	}

	public static String getPrice() {
		return price;
	}

	public static void startPurchase(final Activity activity, final boolean finishActivity, final PremiumListener onUpgradedListener){

		// Needs the client created by connect; any pending operation is ended so the new flow can
		// launch.
		client.endPendingOperation();

        String localSku = AppSettings.getInstance(activity).getSku();

		// referrals from "cliq" use their own SKU variant
		String referrer = MSDictApp.getPrefs(activity).getString("referrer", null);
		if (referrer != null && referrer.contains("cliq")) {
			// Keeps everything before the last dot, so "a.b.full" becomes "a.b.cliq".
			localSku = localSku.substring(0, localSku.lastIndexOf('.')).concat(".cliq");
		}

		client.launchPurchaseFlow(activity, localSku, 10001, new BillingClient.PurchaseListener() {
			@Override
			public void onPurchaseFinished(PurchaseResult paramPurchaseResult, PurchaseInfo info)
            {
                if(paramPurchaseResult.isSuccess()){
                    // Sets only the in-memory flag; the preference is written only by
                    // applyPurchaseResult.
                    premiumChecked = true;
                    if(onUpgradedListener != null) {
                        onUpgradedListener.onDone();
                    }
                }
                // The activity is finished whether or not the purchase succeeded.
                if(finishActivity) {
                    activity.finish();
                }
			}
		});
	}
	
	private static void prepare(final Context context) {
	}
	
	
	private static void applyPurchaseResult(final Context context, final Inventory inventory, final PremiumListener listener){
		final AppSettings settings = AppSettings.getInstance(context);

		if(inventory != null){
			// Any owned item counts: one purchase of any SKU gives true. A null inventory leaves
			// the flag unchanged.
			premiumChecked =  inventory.getPurchases().size() > 0;
		}

		// Full versions skip the write; commit saves synchronously.
		if (!MSDictApp.isFullVersion(context))
			MSDictApp.getPrefs(context.getApplicationContext()).edit()
					.putBoolean("isPremium", premiumChecked).commit();

		if (settings.getSku() != null) {
			premium = isPremium(context) ? false : true;
		}
		// Set even when the inventory was null; isPremiumRequired returns false until this flag is
		// set.
		MSDictApp.billingReady = true;
		if(listener!=null){
			listener.onSuccess();
		}
		loaded = true;
	}

    private static void cacheSkuDetails(final List<String> skuList, final Inventory inventory){
        // On null input the earlier map is kept.
        if(skuList == null || inventory == null){
            return;
        }

        details = new HashMap<String, String>();
        for(final String sku : skuList) {
            final SkuDetails skuDetails = inventory.getSkuDetails(sku);
            if(skuDetails != null){
				final String price = skuDetails.getPrice();
				details.put(sku, price);
			}
        }
    }

	public static boolean isPremium(final Context context) {

		if (MSDictApp.isFullVersion(context))
			return true;

		if (!premiumChecked  && context!=null) {
			premiumChecked = MSDictApp.getPrefs(context).getBoolean("isPremium", false);
		}
		premium = premiumChecked ? false : true;
		// Returns the flag itself, unlike checkPremium, which returns its inverse.
		return premiumChecked;
	}

	public static boolean isLoaded(){
		return loaded;
	}

	public static boolean isPremiumRequired(Context context) {
		boolean isPremiumRequired = false;
		
		if (MSDictApp.billingReady) {
			final AppSettings settings = AppSettings.getInstance(context);

			if (settings.isTrialEnabled()) {
				final TrialManager tm = TrialManager.getInstance(context);
				// Example: trial enabled and expired gives true; in trial with premium enabled and
				// no purchase gives true; in trial and purchased gives false. Trial disabled
				// always gives false.
				final boolean inTrial = tm.isInTrial(settings.getTrialId(), settings.getTrialDays());
				isPremiumRequired = !inTrial;

				final boolean premium = MSDictApp.isPremiumEnabled(context);
				if (premium) {
					if (!isPremium(context))
						isPremiumRequired = true;
				}
			}
		}
		
		return isPremiumRequired;
	}

	public static BillingClient getClient(){
		return client;
	}

	public interface PremiumListener{
		public void onSuccess();
		public void onDone();
	}
}

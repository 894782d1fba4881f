// Stand-in for the Play billing connection that PremiumManager drives. Setup succeeds; the
// inventory holds only the purchases ownForTest made and the SKU details setPriceForTest set;
// a purchase flow answers unpaid. It needs and checks no key. Every listener is answered
// later on the main looper.
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private static final List<PurchaseInfo> purchases = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean ready;
    private boolean busy;

    /** Test hook: the store lists this SKU at this price. */
    public static void setPriceForTest(String sku, String price) {
        skuDetails.put(sku, new SkuDetails(price));
    }

    /** Test hook: the user owns this SKU. */
    public static void ownForTest(String sku) {
        purchases.add(new PurchaseInfo(sku));
    }

    /** Test hook: no prices, no purchases. */
    public static void resetForTest() {
        skuDetails.clear();
        purchases.clear();
    }

    public BillingClient(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            public void run() {
                ready = true;
                listener.onSetupFinished(new PurchaseResult(true));
            }
        });
    }

    public boolean isBusy() {
        return busy;
    }

    public void queryInventory(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        busy = true;
        final Inventory inventory = new Inventory(querySkuDetails ? skuDetails : new HashMap<String, SkuDetails>(), purchases);
        handler.post(new Runnable() {
            public void run() {
                busy = false;
                listener.onInventoryLoaded(new PurchaseResult(true), inventory);
            }
        });
    }

    public void endPendingOperation() {
        busy = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(new PurchaseResult(false), null);
            }
        });
    }

    public interface SetupListener {
        void onSetupFinished(PurchaseResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(PurchaseResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(PurchaseResult result, PurchaseInfo info);
    }
}

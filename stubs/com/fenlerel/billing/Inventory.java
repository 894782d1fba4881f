// Stand-in for the Play billing connection's inventory: SKU details and owned purchases.
package com.fenlerel.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails;
    private final List<PurchaseInfo> purchases;

    Inventory(Map<String, SkuDetails> skuDetails, List<PurchaseInfo> purchases) {
        this.skuDetails = new HashMap<>(skuDetails);
        this.purchases = new ArrayList<>(purchases);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public List<PurchaseInfo> getPurchases() {
        return purchases;
    }
}

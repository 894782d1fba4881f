// Stand-in for the Play billing connection's record of an owned purchase.
package com.fenlerel.billing;

public class PurchaseInfo {
    private final String sku;

    PurchaseInfo(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

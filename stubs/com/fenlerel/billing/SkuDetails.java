// Stand-in for the Play billing connection's SKU details.
package com.fenlerel.billing;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}

/* Stand-in for the Google Play billing helper's SkuDetails: the store's product of a sku. */
package com.android.googleplay.util;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku;
    }
}

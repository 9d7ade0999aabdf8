/* Stand-in for the Google Play billing helper's Inventory: the purchases the store holds. */
package com.android.googleplay.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory(Collection<Purchase> owned, boolean withSkuDetails) {
        for (Purchase purchase : owned) {
            purchases.put(purchase.getSku(), purchase);
            if (withSkuDetails) {
                // Details here hold only the sku, unlike the billing helper's, which parse the
                // store's answer.
                skuDetails.put(purchase.getSku(), new SkuDetails(purchase.getSku()));
            }
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

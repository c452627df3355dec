// Stand-in for the in-app billing helper class com.android.vending.billing.Inventory (billing helper sources, not served by
// any registry): the owned purchases found by IabHelper.queryInventoryAsync, by SKU.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** The owned purchase of the SKU, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}

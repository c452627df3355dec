// Stand-in for the in-app billing helper class com.android.vending.billing.Inventory (not served by any registry): the
// owned purchases that IabHelper.queryInventoryAsync found, by SKU.
package com.android.vending.billing;

import java.util.HashMap;

public class Inventory {
    private final HashMap<String, Purchase> mOwned = new HashMap<>();

    void add(Purchase aPurchase) {
        mOwned.put(aPurchase.getSku(), aPurchase);
    }

    /** The owned purchase of aSku, or null when it is not owned. */
    public Purchase getPurchase(String aSku) {
        return mOwned.get(aSku);
    }
}

// Stand-in for Google Play's billing helper: the items a user owns (see IabHelper).
package com.alnenex.timelysmswidget.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void clear() {
        mPurchases.clear();
    }
}

// Stand-in for Google Play's in-app billing helper, which this project does not rebuild. It
// answers unpaid: setup succeeds, the inventory owns nothing and a purchase flow fails. Only a
// test's own call (ownForTest, sellForTest) makes it own the premium item or complete a purchase.
package com.alnenex.timelysmswidget.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // What the user owns, and what the next purchase flow sells: nothing unless a test says so
    private static final Inventory sOwned = new Inventory();
    private static Purchase sNextSale = null;

    public static void ownForTest(Purchase purchase) {
        sOwned.addPurchase(purchase);
    }

    public static void sellForTest(Purchase purchase) {
        sNextSale = purchase;
    }

    public static void resetForTest() {
        sOwned.clear();
        sNextSale = null;
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // The listener runs at once on the caller's thread, unlike Google Play's helper, which
        // queries on a background thread.
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"), sOwned);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase sale = sNextSale;
        sNextSale = null;
        if (sale == null || !sale.getSku().equals(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
        } else {
            sOwned.addPurchase(sale);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), sale);
        }
    }

    // The stand-in's flow ends at once, so no activity result is ever its own
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}

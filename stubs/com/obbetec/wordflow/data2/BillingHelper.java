package com.obbetec.wordflow.data2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which this machine cannot reach. Setup succeeds,
 * every product is offered at one price, and a purchase answers unpaid (a failed result) unless a
 * test has marked that product paid with markPaid; then it comes back with its SKU and the payload
 * it was launched with, and stays owned until it is consumed.
 */
public class BillingHelper {
    private static final String PRICE = "$0.99";
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Achievement> owned = new HashMap<>();
    private boolean debugLogging;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onInventoryQueried(BillingResult result, Catalog inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, int tag, Achievement purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Achievement purchase, BillingResult result);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public BillingHelper(Context context, String publicKey) {
    }

    /** For tests only: the store takes payment for this product from now on. */
    public static synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(0, "Setup successful"));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    OnInventoryListener listener) throws BillingException {
        Catalog inventory = new Catalog();
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                inventory.addCategory(new SkuDetails(sku, PRICE));
            }
        }
        synchronized (BillingHelper.class) {
            for (Achievement purchase : owned.values()) {
                inventory.addAchievement(purchase);
            }
        }
        listener.onInventoryQueried(new BillingResult(0, "Inventory refresh successful"), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int tag, OnPurchaseFinishedListener listener,
                                   String payload) throws BillingException {
        Achievement purchase = null;
        synchronized (BillingHelper.class) {
            if (paid.contains(sku)) {
                purchase = new Achievement(sku, "inapp", payload);
                owned.put(sku, purchase);
            }
        }
        if (debugLogging) {
            Log.d("BillingHelper", "purchase " + sku + (purchase != null ? " paid" : " unpaid"));
        }
        if (purchase == null) {
            listener.onPurchaseFinished(new BillingResult(1, "Purchase not paid"), tag, null);
        } else {
            listener.onPurchaseFinished(new BillingResult(0, "Success"), tag, purchase);
        }
    }

    public void consumeAsync(Achievement purchase, OnConsumeFinishedListener listener) throws BillingException {
        synchronized (BillingHelper.class) {
            owned.remove(purchase.getSku());
        }
        listener.onConsumeFinished(purchase, new BillingResult(0, "Consumed"));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}

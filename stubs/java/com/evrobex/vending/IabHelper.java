package com.evrobex.vending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the store's billing service, which can't be had here. It answers as the store
 * would for a user who has not paid: setup succeeds, an inventory query gives the donation items
 * with their prices and nothing owned, and every purchase ends as cancelled by the user. Each
 * operation answers its listener at once, on the caller's thread, and is no longer in progress
 * when the listener runs, so a listener may start the next operation.
 * <p>
 * Only tests set {@link #paid}; nothing in the main code does.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    /**
     * The store's items and their prices.
     */
    private static final Map<String, String> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("donate1", "€1.00");
        PRICES.put("donate2", "€2.00");
        PRICES.put("donate5", "€5.00");
    }

    /**
     * For tests only: when true, a purchase completes and the item is owned until it is consumed.
     */
    static volatile boolean paid = false;

    /**
     * The items that the user owns, kept by the store across helpers.
     */
    private static final Set<String> owned = new HashSet<>();

    private boolean debugLogging = false;
    private boolean setupDone = false;
    private boolean disposed = false;
    private String asyncOperation = null;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        setupDone = true;
        log("Setup finished.");
        listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
    }

    /**
     * Queries the user's purchases and the details of every item of the store.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(true, new ArrayList<>(PRICES.keySet()), null, listener);
    }

    /**
     * Queries the user's purchases and, if asked, the details of the given items.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("queryInventory");
        Inventory inventory = new Inventory();
        try {
            if (querySkuDetails && moreItemSkus != null) {
                for (String sku : moreItemSkus) {
                    String price = PRICES.get(sku);
                    if (price != null) {
                        inventory.addDetails(sku, new SkuDetails(price));
                    }
                }
            }
            synchronized (owned) {
                for (String sku : owned) {
                    inventory.addPurchase(new Purchase(sku));
                }
            }
        } finally {
            endAsync();
        }
        listener.onQueryInventoryFinished(
                new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        IabResult result;
        Purchase purchase = null;
        try {
            if (paid) {
                synchronized (owned) {
                    owned.add(sku);
                }
                purchase = new Purchase(sku);
                result = new IabResult(RESPONSE_OK, "Purchase successful.");
            } else {
                result = new IabResult(RESPONSE_USER_CANCELED, "Purchase canceled.");
            }
        } finally {
            endAsync();
        }
        log("Purchase of " + sku + ": " + result);
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * The stand-in starts no store activity, so no activity result is its own.
     *
     * @return false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("consume");
        IabResult result;
        try {
            result = consume(purchase);
        } finally {
            endAsync();
        }
        listener.onConsumeFinished(purchase, result);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("consume");
        List<IabResult> results = new ArrayList<>();
        try {
            for (Purchase purchase : purchases) {
                results.add(consume(purchase));
            }
        } finally {
            endAsync();
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    /**
     * Nothing is ever in progress between calls, so the helper is disposed at once.
     */
    public void disposeWhenFinished() {
        disposed = true;
        log("Disposed.");
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case RESPONSE_OK:
                return "OK";
            case RESPONSE_USER_CANCELED:
                return "User canceled";
            case RESPONSE_ITEM_NOT_OWNED:
                return "Item not owned";
            default:
                return "Unknown response: " + code;
        }
    }

    private IabResult consume(Purchase purchase) {
        boolean wasOwned;
        synchronized (owned) {
            wasOwned = owned.remove(purchase.getSku());
        }
        if (wasOwned) {
            return new IabResult(RESPONSE_OK, "Consumed " + purchase.getSku() + ".");
        }
        return new IabResult(RESPONSE_ITEM_NOT_OWNED, "Can't consume " + purchase.getSku() + ".");
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void endAsync() {
        asyncOperation = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}

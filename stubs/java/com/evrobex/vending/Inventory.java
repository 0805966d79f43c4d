package com.evrobex.vending;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing service (it can't be had here): the answer to an inventory
 * query, the details of the items asked for and the items that the user owns.
 */
public class Inventory {
    private final Map<String, SkuDetails> details = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addDetails(String sku, SkuDetails skuDetails) {
        details.put(sku, skuDetails);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /**
     * @return the user's purchase of the item, or null if the user doesn't own it.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

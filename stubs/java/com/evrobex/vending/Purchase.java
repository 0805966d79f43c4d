package com.evrobex.vending;

/**
 * Stand-in for the store's billing service (it can't be had here): an item that the user owns.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

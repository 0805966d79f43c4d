package com.evrobex.vending;

/**
 * Stand-in for the store's billing service (it can't be had here): the details of one store
 * item, as {@link Inventory} hands them out.
 */
public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    /**
     * @return the price as the store shows it, currency included.
     */
    public String getPrice() {
        return price;
    }
}

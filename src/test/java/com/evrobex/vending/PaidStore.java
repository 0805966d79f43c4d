package com.evrobex.vending;

/**
 * Test code alone sets the billing stand-in to paid: its purchases then complete.
 */
public final class PaidStore {

    private PaidStore() {
    }

    public static void setPaid(boolean paid) {
        IabHelper.paid = paid;
    }
}

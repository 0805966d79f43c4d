package com.callania.metronomewifi.donations.core;

import java.util.Map;

/**
 * The update prices event's listener interface.
 */
public interface OnPricesUpdateListener
{
    /**
     * Handles the updated price information for different donations.
     */
    void onPricesUpdate(Map<Donative, String> prices);
}

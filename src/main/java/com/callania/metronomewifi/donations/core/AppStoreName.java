package com.callania.metronomewifi.donations.core;

/**
 * Enum of the recognized app stores.
 */
public enum AppStoreName
{
    /**
     * Google Play Store.
     */
    GOOGLE,
    /**
     * Amazon Store.
     */
    AMAZON,
    /**
     * EvroBex store.
     */
    APP_COINS,
}

package com.callania.metronomewifi.donations.core;

/**
 * Enum of possible donation operation statuses.
 */
public enum DonationResult
{
    /**
     * Reported only after the purchase has also been consumed.
     */
    OK,
    CANCEL,
    ERROR_ON_BUY,
    ERROR_ON_CONSUME,
}

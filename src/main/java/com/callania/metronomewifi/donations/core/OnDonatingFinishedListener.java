package com.callania.metronomewifi.donations.core;

/**
 * The donating finished event's listener.
 */
public interface OnDonatingFinishedListener
{
    /**
     * Handles the donating procedure result.
     *
     * @param result the donating result.
     */
    void onDonatingFinished(DonationResult result);
}

package com.callania.metronomewifi.donations.core;

import android.content.Context;

/**
 * Factory methods for {@link DonationsManager} instances.
 */
public class DonationsManagerFactory
{
    /**
     * Creates donations manager implementation.
     *
     * @param activityContext          application activityContext.
     * @param onPricesUpdateListener   a listener of the prices updates.
     * @param onDonatingFinishListener a listener of the donating finish.
     * @return donations manager instance.
     */
    public static DonationsManager createDonationsManager(
            Context activityContext,
            OnPricesUpdateListener onPricesUpdateListener,
            OnDonatingFinishedListener onDonatingFinishListener)
    {
        // Every call returns a new EvroBex manager regardless of store. The caller must call
        // init() before donating and dispose() when done.
        return new EvroBexDonationsManager(
                activityContext,
                onPricesUpdateListener,
                onDonatingFinishListener);
    }
}

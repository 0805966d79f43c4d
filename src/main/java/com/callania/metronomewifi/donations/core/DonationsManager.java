package com.callania.metronomewifi.donations.core;

import android.app.Activity;
import android.content.Intent;

/**
 * The donations manager's interface.
 */
public interface DonationsManager
{
    /**
     * Initiates the in-app billing purchase procedure.
     *
     * @param activity context.
     * @param donative the list item of a donation which price will be paid.
     */
    void donate(Activity activity, Donative donative);

    /**
     * Handles an incoming activity result and continues the in-app billing purchase
     * procedure.
     *
     * @param requestCode the requestCode from the original flow call.
     * @param resultCode  the resultCode delivered with the activity result intent.
     * @param data        the data passed in the activity result intent.
     * @return <b>true</b> if the result has been handled by the in-app billing procedure,
     * <b>false</b> otherwise.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Starts the donations manager's interaction process.
     */
    void init();

    /**
     * Refreshes the donations manager.
     */
    void refresh();

    /**
     * Finishes the donations manager's interaction process.
     */
    void dispose();

    /**
     * @return <b>true</b> if the sandbox environment is used, <b>false</b> otherwise.
     */
    boolean isSandboxMode();

    /**
     * @return the flag signalizing whether the manager has finished the interaction process,
     * e.g. after it has been disposed or a fail has occurred.
     */
    boolean isPzd();
}

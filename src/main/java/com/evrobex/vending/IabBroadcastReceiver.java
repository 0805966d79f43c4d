package com.evrobex.vending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that notifies a listener when purchases have been updated.
 *
 * @see IabBroadcastReceiver.IabBroadcastListener
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * onReceive never checks the intent's action, so any broadcast delivered to this receiver
     * notifies the listener.
     */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";
    public final IabBroadcastListener listener;

    /**
     * Constructor. Pass in an IabBroadcastListener instance that will get called on updates.
     *
     * @param listener The listener to notify when a broadcast is received.
     */
    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constructor accepts null; broadcasts are then received and ignored.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }

    /**
     * Listener interface for notifications of purchase updates.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

}

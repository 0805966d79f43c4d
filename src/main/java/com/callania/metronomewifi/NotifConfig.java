/*
 * Broadcast receiver that, on a system locale change, renames the app's notification channels. It
 * does so only on API 26 or later and only if the channels already exist.
 */
package com.callania.metronomewifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Обновляет каналы уведомлений при смене языка системы.
 */
public class NotifConfig extends BroadcastReceiver
{
    private void refreshNotification(Context context) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Notificator.areChannelsCreated(context))) {
            Notificator.updateChannelNames(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        // Needed because a switch on a null String throws NullPointerException; any other action
        // does nothing.
        if (act != null)
        {
            switch (act)
            {
                case "android.intent.action.LOCALE_CHANGED":
                    refreshNotification(context);
            }
        }
    }
}

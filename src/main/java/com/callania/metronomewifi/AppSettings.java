/*
 * Stores five boolean user settings in the private "app_settings" SharedPreferences file and
 * caches them in fields that are read once in the constructor. Every setter updates its field,
 * queues the write with apply(), and then notifies listeners synchronously on the caller's thread,
 * even when the value is unchanged. Boosted volume and black background keep lists of listeners
 * that ignore duplicates. The other three settings each hold a single listener slot, which set
 * replaces and skip clears.
 */
package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class AppSettings
{
    public AppSettings(Context context)
    {
        // Defaults apply only when a key has never been written: notifications default to on and
        // every other setting to off.
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boostedVolume = preferences.getBoolean("boosted_volume", false);
        keepScreenOn = preferences.getBoolean("keep_screen_on", false);
        blackBackground = preferences.getBoolean("black_background", false);
        showNotifications = preferences.getBoolean("show_notifications", true);
        showLog = preferences.getBoolean("show_log", false);
    }

    public void addOnBlackBackgroundChangeListener(OnBlackBackgroundChangeListener listener)
    {
        // Duplicates are detected with contains, so adding the same listener twice still needs
        // only one removal.
        if (!blackBackgroundListeners.contains(listener))
        {
            blackBackgroundListeners.add(listener);
        }
    }

    public void addOnBoostedVolumeChangeListener(OnBoostedVolumeChangeListener listener)
    {
        if (!boostedVolumeListeners.contains(listener))
        {
            boostedVolumeListeners.add(listener);
        }
    }

    public boolean isBlackBackground()
    {
        return blackBackground;
    }

    public boolean isBoostedVolume()
    {
        return boostedVolume;
    }

    public boolean isKeepScreenOn()
    {
        return keepScreenOn;
    }

    public boolean isShowLog()
    {
        return showLog;
    }

    public boolean isShowNotifications()
    {
        return showNotifications;
    }

    public void removeOnBlackBackgroundChangeListener(OnBlackBackgroundChangeListener listener)
    {
        // Removing a listener that was never added leaves the list unchanged.
        blackBackgroundListeners.remove(listener);
    }

    public void removeOnBoostedVolumeChangeListener(OnBoostedVolumeChangeListener listener)
    {
        boostedVolumeListeners.remove(listener);
    }

    public void setBlackBackground(boolean blackBackground)
    {
        this.blackBackground = blackBackground;
        // The field is set before apply(), whose disk write is asynchronous, so getters and
        // listeners see the new value right away.
        preferences.edit().putBoolean("black_background", blackBackground).apply();
        // A listener must not add or remove listeners from inside this callback: the for-each over
        // an ArrayList would throw ConcurrentModificationException.
        for (OnBlackBackgroundChangeListener listener : blackBackgroundListeners)
        {
            listener.onBlackBackgroundChange(blackBackground);
        }
    }

    public void setBoostedVolume(boolean boostedVolume)
    {
        this.boostedVolume = boostedVolume;
        preferences.edit().putBoolean("boosted_volume", boostedVolume).apply();
        for (OnBoostedVolumeChangeListener listener : boostedVolumeListeners)
        {
            listener.onBoostedVolumeChange(boostedVolume);
        }
    }

    public void setKeepScreenOn(boolean keepScreenOn)
    {
        this.keepScreenOn = keepScreenOn;
        preferences.edit().putBoolean("keep_screen_on", keepScreenOn).apply();
        if (null != keepScreenOnListener)
        {
            keepScreenOnListener.onKeepScreenOnChange(keepScreenOn);
        }
    }

    public void setOnKeepScreenOnChangeListener(OnKeepScreenOnChangeListener listener)
    {
        // Only one listener is kept, so a second caller silently replaces the first.
        keepScreenOnListener = listener;
    }

    public void setOnShowLogChangeListener(OnShowLogChangeListener listener)
    {
        showLogListener = listener;
    }

    public void setOnShowNotificationsChangeListener(OnShowNotificationsChangeListener listener)
    {
        showNotificationsListener = listener;
    }

    public void setShowLog(boolean showLog)
    {
        this.showLog = showLog;
        preferences.edit().putBoolean("show_log", showLog).apply();
        if (null != showLogListener)
        {
            showLogListener.onShowLogChange(showLog);
        }
    }

    public void setShowNotifications(boolean showNotifications)
    {
        this.showNotifications = showNotifications;
        preferences.edit().putBoolean("show_notifications", showNotifications).apply();
        if (null != showNotificationsListener)
        {
            showNotificationsListener.onShowNotificationsChange(showNotifications);
        }
    }

    public void skipOnKeepScreenOnChangeListener(OnKeepScreenOnChangeListener listener)
    {
        // The slot is cleared only when the caller passes the listener currently held, so an old
        // owner cannot unregister a newer one.
        if (listener == keepScreenOnListener)
        {
            keepScreenOnListener = null;
        }
    }

    public void skipOnShowLogChangeListener(OnShowLogChangeListener listener)
    {
        if (listener == showLogListener)
        {
            showLogListener = null;
        }
    }

    public void skipOnShowNotificationsChangeListener(OnShowNotificationsChangeListener listener)
    {
        if (listener == showNotificationsListener)
        {
            showNotificationsListener = null;
        }
    }

    private final SharedPreferences preferences;
    private final List<OnBoostedVolumeChangeListener> boostedVolumeListeners = new ArrayList<>();
    private final List<OnBlackBackgroundChangeListener> blackBackgroundListeners = new ArrayList<>();
    private OnKeepScreenOnChangeListener keepScreenOnListener;
    private OnShowLogChangeListener showLogListener;
    private OnShowNotificationsChangeListener showNotificationsListener;
    private boolean blackBackground;
    private boolean boostedVolume;
    private boolean keepScreenOn;
    private boolean showLog;
    private boolean showNotifications;

    public interface OnShowLogChangeListener
    {
        void onShowLogChange(boolean showLog);
    }

    public interface OnKeepScreenOnChangeListener
    {
        void onKeepScreenOnChange(boolean keepScreenOn);
    }

    public interface OnShowNotificationsChangeListener
    {
        void onShowNotificationsChange(boolean showNotifications);
    }

    public interface OnBlackBackgroundChangeListener
    {
        void onBlackBackgroundChange(boolean blackBackground);
    }

    public interface OnBoostedVolumeChangeListener
    {
        void onBoostedVolumeChange(boolean boostedVolume);
    }
}

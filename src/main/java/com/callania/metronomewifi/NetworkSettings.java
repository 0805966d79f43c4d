package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

import com.callania.metronomewifi.network.SynchronizationType;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Specifies settings, which can be selected by user.
 *
 */
public class NetworkSettings {

    /**
     * Specifies what to do after metronome sound source change.
     */
    public interface OnMetronomeSoundChangeListener {
        /**
         * Called after the new sound is stored, on the thread that called setMetronomeSound.
         */
        void onMetronomeSoundChange(MetronomeSound newMetronomeSound);
    }

    /**
     * Place to store settings between application session runs.
     */
    public final SharedPreferences preferences;

    /**
     * Guards [metronomeSound] state.
     */
    public final Lock metronomeSoundLock;

    /**
     * Type of metronome ticking sounds.
     */
    public MetronomeSound metronomeSound;

    /**
     * Guards [synchronizationType] state.
     */
    public final Lock synchronizationTypeLock;

    /**
     * Type of clients and server synchronization.
     */
    public SynchronizationType synchronizationType;

    /**
     * Guards [port] state.
     */
    public final Lock portLock;

    /**
     * Used for communication between network devices.
     */
    public int port;

    /**
     * Event listener to be notified when active metronome sound modifies.
     */
    public OnMetronomeSoundChangeListener metronomeSoundChangeListener;

    /**
     * Initializes an instance of class.
     *
     * @param context Current application context to get some resources from.
     */
    public NetworkSettings(Context context) {
        preferences = context.getSharedPreferences(
                STORAGE_TAG,
                Context.MODE_PRIVATE);
        {
            String entryKey = STORAGE_KEY_METRONOME_SOUND;
            String defaultValue = MetronomeSound.MECHANICAL.toString();
            String entryValue = preferences.getString(entryKey, defaultValue);
            // Values are written with toString() and read back with valueOf(), so the two must
            // stay matching. A stored string that is not a constant name makes valueOf throw
            // IllegalArgumentException.
            metronomeSound = MetronomeSound.valueOf(entryValue);
        }
        {
            String entryKey = STORAGE_KEY_SYNCHRONIZATION_TYPE;
            String defaultValue = SynchronizationType.NORMAL.toString();
            String entryValue = preferences.getString(entryKey, defaultValue);
            // Same rule as for the sound. A stored name with no matching SynchronizationType
            // constant throws here.
            synchronizationType = SynchronizationType.valueOf(entryValue);
        }
        {
            String entryKey = STORAGE_KEY_PORT;
            int defaultValue = DEFAULT_PORT;
            // DEFAULT_PORT is used when no port has been stored.
            port = preferences.getInt(entryKey, defaultValue);
        }
        // Each field has its own lock, so a read of one setting never waits on a write of another.
        metronomeSoundLock = new ReentrantLock();
        synchronizationTypeLock = new ReentrantLock();
        portLock = new ReentrantLock();
    }

    /**
     * Returns current metronome sound type.
     *
     * @return Current metronome sound type.
     */
    public MetronomeSound getMetronomeSound() {
        // Taking the lock makes a value written under the same lock on another thread visible
        // here.
        metronomeSoundLock.lock();
        try {
            return metronomeSound;
        } finally {
            metronomeSoundLock.unlock();
        }
    }

    /**
     * Returns current port used for communication between network devices.
     *
     * @return Current port used for communication between network devices.
     */
    public int getPort() {
        portLock.lock();
        try {
            return port;
        } finally {
            portLock.unlock();
        }
    }

    /**
     * Returns current type of synchronization between clients and servers.
     *
     * @return Current type of synchronization between clients and servers.
     */
    public SynchronizationType getSynchronizationType() {
        synchronizationTypeLock.lock();
        try {
            return synchronizationType;
        } finally {
            synchronizationTypeLock.unlock();
        }
    }

    /**
     * Stores new metronome sound type.
     *
     * @param value New metronome sound type.
     */
    public void setMetronomeSound(MetronomeSound value) {
        metronomeSoundLock.lock();
        try {
            metronomeSound = value;
            String entryKey = STORAGE_KEY_METRONOME_SOUND;
            // The value must be non-null, because toString() is called on it.
            String entryValue = metronomeSound.toString();
            preferences.edit().putString(entryKey, entryValue).apply();
        } finally {
            metronomeSoundLock.unlock();
        }

        // The listener is called outside the lock and receives the value passed in. Only sound
        // changes notify; synchronization type and port changes do not.
        OnMetronomeSoundChangeListener listener = metronomeSoundChangeListener;
        if (listener != null) {
            listener.onMetronomeSoundChange(value);
        }
    }

    /**
     * Stores new type of synchronization between clients and servers.
     *
     * @param value New type of synchronization between clients and servers.
     */
    public void setSynchronizationType(SynchronizationType value) {
        synchronizationTypeLock.lock();
        try {
            // connectClient reads this at client creation, so a change affects only clients
            // created later.
            synchronizationType = value;
            String entryKey = STORAGE_KEY_SYNCHRONIZATION_TYPE;
            String entryValue = synchronizationType.toString();
            preferences.edit().putString(entryKey, entryValue).apply();
        } finally {
            synchronizationTypeLock.unlock();
        }
    }

    /**
     * Stores new port used for communication between network devices.
     *
     * @param value New port used for communication between network devices.
     */
    public void setPort(int value) {
        portLock.lock();
        try {
            // The port is stored as given, with no range check. InetSocketAddress rejects values
            // outside 0..65535 when a client is created.
            port = value;
            String entryKey = STORAGE_KEY_PORT;
            preferences.edit().putInt(entryKey, port).apply();
        } finally {
            portLock.unlock();
        }
    }

    /**
     * Defines new event listener to be notified when active metronome sound modifies.
     *
     * @param changeListener New event listener to be notified when active
     *                       metronome sound modifies.
     */
    public void setMetronomeSoundChangeListener(OnMetronomeSoundChangeListener changeListener) {
        metronomeSoundChangeListener = changeListener;
    }

    /**
     * Default port value used when none is stored in "Preferences".
     * It is used for communication between network devices.
     */
    private static final int DEFAULT_PORT = 8867;

    /**
     * Name of the "Preferences" file.
     */
    private static final String STORAGE_TAG = "network_settings";

    /**
     * Used in "Preferences" as key to metronome sound type.
     */
    private static final String STORAGE_KEY_METRONOME_SOUND = "metronome_sound";

    /**
     * Used in "Preferences" as key to synchronization type,
     * describing clients and server synchronization sequence.
     */
    private static final String STORAGE_KEY_SYNCHRONIZATION_TYPE = "synchronization_type";

    /**
     * Used in "Preferences" as key to port, used by clients and server
     * for communication between network devices.
     */
    private static final String STORAGE_KEY_PORT = "port";

}

package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Unassuming parameters of network device.
 *
 */
public class NetworkParameters {

    /**
     * Place to store settings between application session runs.
     */
    public final SharedPreferences preferences;

    /**
     * Name of the group.
     */
    public String groupName;

    /**
     * Initializes an instance of class.
     *
     * @param context Current application context to get some resources from.
     */
    public NetworkParameters(Context context) {
        preferences = context.getSharedPreferences(
                STORAGE_TAG,
                Context.MODE_PRIVATE);

        // Used only when no name is stored. For example, manufacturer "maker" and model "M1" give
        // "maker M1".
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

        String entryKey = STORAGE_KEY_GROUP_NAME;
        groupName = preferences.getString(entryKey,  deviceModel);
    }

    /**
     * Returns name of the group.
     *
     * @return Name of the group.
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets new name of the group.
     *
     * @param name New name of the group.
     */
    public void setGroupName(String name) {
        groupName = name;
        String entryKey = STORAGE_KEY_GROUP_NAME;
        // Storing null removes the entry, so the next start falls back to the device model name.
        preferences.edit().putString(entryKey, groupName).apply();
    }

    /**
     * Name of the "Preferences" file.
     */
    private static final String STORAGE_TAG = "network_parameters";

    /**
     * Used in "Preferences" as key to name of the group.
     */
    private static final String STORAGE_KEY_GROUP_NAME = "group_name";

}

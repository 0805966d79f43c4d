package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Explains what information about current networking should be shown in
 * details. User can show or hide it according to his interests.
 *
 */
public class NetworkInfoDescription {
    /**
     * Place to store settings between application session runs.
     */
    public final SharedPreferences preferences;

    /**
     * Show current status of Wi-Fi device.
     */
    public boolean showMyInfo;

    /**
     * Show status of peers networking.
     */
    public boolean showSelectedPeerInfo;

    /**
     * Initializes an instance of class.
     *
     * @param context Current application context to get some resources from.
     */
    public NetworkInfoDescription(Context context) {
        // Both flags default to false when no value is stored, so details are hidden on first run.
        preferences = context.getSharedPreferences(
                STORAGE_TAG,
                Context.MODE_PRIVATE);
        {
            String entryKey = STORAGE_KEY_SHOW_MY_INFO_IN_DETAILS;
            showMyInfo = preferences.getBoolean(entryKey, false);
        }
        {
            String entryKey = STORAGE_KEY_SHOW_SELECTED_PEER_INFO_IN_DETAILS;
            showSelectedPeerInfo = preferences.getBoolean(entryKey, false);
        }
    }

    /**
     * Checks if current status of Wi-Fi device should be shown.
     *
     * @return <code>true</code>, if current status of Wi-Fi device should be shown.
     * <code>false</code> otherwise.
     */
    public boolean isShowMyInfoInDetails() {
        return showMyInfo;
    }

    /**
     * Checks if status of peers networking should be shown.
     *
     * @return <code>true</code>, if status of peers networking should be shown.
     * <code>false</code> otherwise.
     */
    public boolean isShowSelectedPeerInfoInDetails() {
        return showSelectedPeerInfo;
    }

    /**
     * Defines new value, whether current status of Wi-Fi device should be shown.
     *
     * @param show <code>true</code>, if current status of Wi-Fi device should be shown.
     *             <code>false</code> otherwise.
     */
    public void setShowMyInfoInDetails(boolean show) {
        // The field is updated before the write. apply() saves asynchronously, so this instance
        // returns the new value at once.
        showMyInfo = show;
        String entryKey = STORAGE_KEY_SHOW_MY_INFO_IN_DETAILS;
        preferences.edit().putBoolean(entryKey, showMyInfo).apply();
    }

    /**
     * Defines new value, whether status of peers networking should be shown.
     *
     * @param show <code>true</code>, if status of peers networking should be shown.
     *             <code>false</code> otherwise.
     */
    public void setShowSelectedPeerInfoInDetails(boolean show) {
        // The field is updated before the write. apply() saves asynchronously, so this instance
        // returns the new value at once.
        showSelectedPeerInfo = show;
        String entryKey = STORAGE_KEY_SHOW_SELECTED_PEER_INFO_IN_DETAILS;
        preferences.edit().putBoolean(entryKey, showSelectedPeerInfo).apply();
    }

    /**
     * Negate current value, showing status of current device in details.
     */
    public void switchShowMyInfoInDetails() {
        // The toggle goes through the setter, so the flipped value is persisted as well.
        setShowMyInfoInDetails(!showMyInfo);
    }

    /**
     * Negate current value, showing status of peers networking in details.
     */
    public void switchShowSelectedPeerInfoInDetails() {
        // The toggle goes through the setter, so the flipped value is persisted as well.
        setShowSelectedPeerInfoInDetails(!showSelectedPeerInfo);
    }

    /**
     * Name of the "Preferences" file.
     */
    private static final String STORAGE_TAG = "network_info_description_preferences";

    /**
     * Used in "Preferences" as key to boolean value, describing if current status of Wi-Fi device
     * should be shown in details.
     */
    private static final String STORAGE_KEY_SHOW_MY_INFO_IN_DETAILS = "show_my_info_in_details";

    /**
     * Used in "Preferences" as key to boolean value, describing if status of peers networking
     * should be shown in details.
     */
    private static final String STORAGE_KEY_SHOW_SELECTED_PEER_INFO_IN_DETAILS
            = "show_selected_peer_info_in_details";

}

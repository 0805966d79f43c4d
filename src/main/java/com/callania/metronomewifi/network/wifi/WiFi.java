package com.callania.metronomewifi.network.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.callania.metronomewifi.log.ILogger;

/**
 * <p>
 * WiFi hardware control.
 * </p>
 */
public class WiFi {

    /**
     * WiFi manager.
     */
    public final WifiManager wifiManager;

    /**
     * Logger.
     */
    public final ILogger logger;

    /**
     * Requires {@link Context}.
     */
    public WiFi(Context context,
                ILogger logger) {
        // The manager is looked up once from the given context; on, off and isOn all go through
        // it.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.logger = logger;
    }

    /**
     * Switches WiFi off.
     */
    public void off() {
        logger.log("WiFi: off");
        // The request is logged before it is made, so the log shows every switch attempt.
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Switches WiFi on.
     */
    public void on() {
        logger.log("WiFi: on");
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Checks if WiFi is on.
     *
     * @return {@code true} if WiFi is on.
     */
    public boolean isOn() {
        return wifiManager.isWifiEnabled();
    }
}

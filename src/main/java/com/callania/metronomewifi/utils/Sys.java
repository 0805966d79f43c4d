package com.callania.metronomewifi.utils;

import java.lang.reflect.Method;

/**
 * Facts about the system the app runs on.
 */
public class Sys {

    private static final String MIUI_VERSION_PROPERTY = "ro.miui.ui.version.name";

    /**
     * True on Xiaomi's MIUI, which sets its version in a system property.
     */
    public static boolean isMIUI() {
        String version = getSystemProperty(MIUI_VERSION_PROPERTY);
        return (version != null) && !version.isEmpty();
    }

    /**
     * Reads a system property through android.os.SystemProperties, which the SDK does not
     * expose; null when it cannot be read.
     */
    private static String getSystemProperty(String name) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Compares two strings ignoring case; a null or empty argument always gives false.
 */
package com.evnoza.arnold.framework.utils;

import android.text.TextUtils;

public class MacUtils {
    public static boolean isEqual(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false;
        }
        return a.equalsIgnoreCase(b);
    }
}

package com.callania.metronomewifi.utils;

import android.content.Context;

import com.callania.metronomewifi.R;

import java.util.Locale;

/**
 * Formats a time span given in nanoseconds for display, in milliseconds.
 */
public class TimeString {

    private static final double NANOS_PER_MILLI = 1000000.0;

    public static String from(Context context, long nanos) {
        String millis = String.format(Locale.getDefault(), "%.1f", nanos / NANOS_PER_MILLI);
        return context.getString(R.string.time_string_ms, millis);
    }
}

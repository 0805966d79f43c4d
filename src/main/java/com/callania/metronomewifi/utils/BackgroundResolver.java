package com.callania.metronomewifi.utils;

import android.content.Context;

import com.callania.metronomewifi.App;

/**
 * Picks the white or the black variant of a resource after the black background setting.
 */
public class BackgroundResolver {

    public static boolean isBlackBackground(Context context) {
        return App.getInstance(context).getAppSettings().isBlackBackground();
    }

    /**
     * Returns blackResId when the black background is on, otherwise whiteResId.
     */
    public static int getResource(Context context, int whiteResId, int blackResId) {
        return isBlackBackground(context) ? blackResId : whiteResId;
    }
}

package com.callania.metronomewifi.utils;

import android.app.Dialog;
import android.content.Context;

/**
 * Builds the app's dialogs: a window that shows the given layout under the title its caller sets.
 */
public class DialogUtils {

    public static Dialog createDialog(Context context, int layoutResId) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(layoutResId);
        return dialog;
    }
}

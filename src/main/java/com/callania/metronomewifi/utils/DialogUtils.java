package com.callania.metronomewifi.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Builds the app's dialogs: a title-less window that shows the given layout.
 */
public class DialogUtils {

    public static Dialog createDialog(Context context, int layoutResId) {
        Dialog dialog = new Dialog(context);
        // The feature must be requested before the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId);
        return dialog;
    }
}

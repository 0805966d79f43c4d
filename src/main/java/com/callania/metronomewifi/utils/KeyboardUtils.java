package com.callania.metronomewifi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides and shows the soft keyboard.
 */
public class KeyboardUtils {

    /**
     * Hides the keyboard from the window of the given view. The manager is fetched from the
     * context when none is given; without a view there is no window, and nothing is done.
     */
    public static void hideKeyboard(InputMethodManager manager, Context context, View view) {
        if (manager == null) {
            manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if ((manager != null) && (view != null)) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(InputMethodManager manager, Activity activity) {
        hideKeyboard(manager, activity, focusOrDecor(activity.getCurrentFocus(), activity.getWindow()));
    }

    public static void hideKeyboard(InputMethodManager manager, Dialog dialog) {
        hideKeyboard(manager, dialog.getContext(), focusOrDecor(dialog.getCurrentFocus(), dialog.getWindow()));
    }

    /**
     * Focuses the view and asks for the keyboard to edit it.
     */
    public static void showKeyboard(InputMethodManager manager, View view) {
        view.requestFocus();
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private static View focusOrDecor(View focus, Window window) {
        if (focus != null) {
            return focus;
        }
        return (window != null) ? window.peekDecorView() : null;
    }
}

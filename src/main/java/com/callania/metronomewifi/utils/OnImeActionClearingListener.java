package com.callania.metronomewifi.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Ends editing of a text field on its keyboard action (Done, Enter): the field loses focus and the
 * keyboard is hidden.
 */
public class OnImeActionClearingListener implements TextView.OnEditorActionListener {

    private final InputMethodManager inputMethodManager;

    public OnImeActionClearingListener(Context context) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        view.clearFocus();
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return true;
    }
}

package com.callania.metronomewifi.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.callania.metronomewifi.R;

/**
 * Adapter of a spinner of strings, with rows for the normal or the black background.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, String[] values, boolean bbTheme) {
        super(context, bbTheme ? R.layout.spinner_selected_item_bb : R.layout.spinner_selected_item, values);
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }
}

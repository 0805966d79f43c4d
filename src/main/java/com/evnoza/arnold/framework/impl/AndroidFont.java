package com.evnoza.arnold.framework.impl;

import android.graphics.Typeface;

import com.evnoza.arnold.framework.Font;

/**
 * {@link Font} backed by an Android {@link Typeface}.
 */
public class AndroidFont implements Font {
    public final Typeface typeface;

    public AndroidFont(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}

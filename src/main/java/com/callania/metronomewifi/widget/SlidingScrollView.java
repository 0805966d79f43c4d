package com.callania.metronomewifi.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView which can be slid along the X axis.
 */
public class SlidingScrollView extends ScrollView {

    /**
     * Field initializers run right after the superclass constructor returns, so every constructor
     * gets its own slider, built with this view.
     */
    @NonNull
    public final Slider mSlider = new Slider(this);

    public SlidingScrollView(@NonNull Context context) {
        // Shorter constructors chain down with a null attribute set and a zero default style.
        this(context, null);
    }

    public SlidingScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingScrollView(@NonNull Context context, @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SlidingScrollView(@NonNull Context context, @Nullable AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set X offset of this view as a fraction, delegating to the slider.
     *
     * @param xFraction  offset fraction.
     */
    public void setXFraction(float xFraction) {
        mSlider.setXFraction(xFraction);
    }
}

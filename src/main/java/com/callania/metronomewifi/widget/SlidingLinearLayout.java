package com.callania.metronomewifi.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout which can be slid along the X axis.
 */
public class SlidingLinearLayout extends LinearLayout {

    /**
     * Field initializers run right after the superclass constructor returns, so every constructor
     * gets its own slider, built with this view.
     */
    @NonNull
    public final Slider mSlider = new Slider(this);

    public SlidingLinearLayout(@NonNull Context context) {
        // Shorter constructors chain down with a null attribute set and a zero default style.
        this(context, null);
    }

    public SlidingLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SlidingLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs,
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

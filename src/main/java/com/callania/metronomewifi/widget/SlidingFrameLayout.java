/*
 * A FrameLayout whose setXFraction shifts it sideways by a fraction of its own width, delegating
 * to a Slider that wraps this view.
 */
package com.callania.metronomewifi.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingFrameLayout extends FrameLayout {

    public SlidingFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public SlidingFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here, and the slider field is initialized after this super
     * call returns.
     */
    public SlidingFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SlidingFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private final Slider slider = new Slider(this);

    /**
     * Example: 1.0 moves the layout right by its full width, and -0.5 moves it left by half.
     */
    public void setXFraction(float fraction) {
        slider.setXFraction(fraction);
    }
}

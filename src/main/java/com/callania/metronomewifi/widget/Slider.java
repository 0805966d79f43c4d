/*
 * Moves a view sideways by a fraction of its own width. When the view has no width yet, the move
 * is deferred to the next pre-draw pass.
 */
package com.callania.metronomewifi.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;

public class Slider {

    @NonNull
    private final View view;

    private float xFraction = 0;

    @Nullable
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public Slider(@NonNull View view) {
        this.view = view;
    }

    /**
     * Example: fraction 0.5 on a 600 px wide view gives translationX 300. The listener reads
     * xFraction when it fires, so several calls before layout register one listener and the last
     * fraction wins. A width still 0 at that point registers a new listener.
     */
    public void setXFraction(float fraction) {
        this.xFraction = fraction;

        int width = view.getWidth();
        if (width != 0) {
            view.setTranslationX(fraction * width);
        } else if (preDrawListener == null) {
            // Not laid out yet: apply the fraction once the width is known.
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    preDrawListener = null;
                    setXFraction(xFraction);
                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            };
            view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }
}

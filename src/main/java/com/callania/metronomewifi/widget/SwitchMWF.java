package com.callania.metronomewifi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Switch view whose track fills the whole canvas and whose thumb
 * is drawn as a square at the checked or unchecked side.
 */
public class SwitchMWF extends Switch {

    public SwitchMWF(Context context) {
        super(context);
    }

    public SwitchMWF(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchMWF(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The superclass drawing is skipped, so only the track and the thumb appear and the switch
     * text is never drawn.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        Drawable switchTrack = getTrackDrawable();
        switchTrack.setBounds(0, 0, w, h);
        switchTrack.draw(canvas);

        Drawable switchThumb = getThumbDrawable();
        boolean doChecked = isChecked();
        // The thumb is an h-by-h square at the right edge when checked and the left edge
        // otherwise. With w = 120 and h = 40 it spans 80–120 or 0–40. This assumes the view is at
        // least as wide as it is tall.
        switchThumb.setBounds(doChecked ? w - h : 0,
                0,
                doChecked ? w : h,
                h);
        switchThumb.draw(canvas);
    }
}

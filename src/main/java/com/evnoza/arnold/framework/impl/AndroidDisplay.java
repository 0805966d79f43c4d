/*
 * Stores the screen size and the horizontal and vertical DPI given at construction and returns
 * them unchanged. The fields are final, so a changed screen needs a new instance.
 */
package com.evnoza.arnold.framework.impl;

import com.evnoza.arnold.framework.Display;

/**
 * {@link Display} holding the sizes and DPI it was made with.
 */
public class AndroidDisplay implements Display {
    public final int width;
    public final int height;
    public final float xdpi;
    public final float ydpi;

    public AndroidDisplay(int width, int height, float xdpi, float ydpi) {
        this.width = width;
        this.height = height;
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public float getXDPI() {
        return xdpi;
    }

    @Override
    public float getYDPI() {
        return ydpi;
    }
}

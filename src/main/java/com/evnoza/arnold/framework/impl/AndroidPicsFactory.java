package com.evnoza.arnold.framework.impl;

import com.evnoza.arnold.framework.Painting;
import com.evnoza.arnold.framework.PicsFactory;
import com.evnoza.arnold.framework.Pixmap;

import unnamed.CanvasPainter;

/**
 * Android-specific implementation of {@link PicsFactory}.
 * The implementation creates resources which enable work with
 * Android Canvas-based graphics in the framework.
 *
 * @see PicsFactory
 */
public class AndroidPicsFactory extends PicsFactory {

    /**
     * Generates {@link CanvasPainter} for communicating with Android Canvas-based graphics.
     *
     * @return {@link CanvasPainter} for communicating with Android Canvas-based graphics.
     */
    @Override
    public Painting creatingPainting(float width, float height, Pixmap.Format format) {
        // A new painter is made on every call. Size and format pass through unchanged.
        return new CanvasPainter(width, height, format);
    }
}

package com.evnoza.arnold.framework;

/**
 * Subclasses make the paintings in creatingPainting.
 */
public abstract class PicsFactory {

    public abstract Painting creatingPainting(float width, float height, Pixmap.Format format);
}

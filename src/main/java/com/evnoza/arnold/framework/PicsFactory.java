package com.evnoza.arnold.framework;

/**
 * Subclasses make the paintings in creatingPainting.
 */
public abstract class PicsFactory {

    public Painting createPainting(float width, float height, Pixmap.Format format) {
        return creatingPainting(width, height, format);
    }

    public abstract Painting creatingPainting(float width, float height, Pixmap.Format format);
}

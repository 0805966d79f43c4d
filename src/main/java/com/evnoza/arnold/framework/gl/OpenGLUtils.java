package com.evnoza.arnold.framework.gl;

import com.evnoza.arnold.framework.Pixmap;

public interface OpenGLUtils {
    /**
     * level and border follow glTexImage2D; the image data comes from the Pixmap.
     */
    void texImage2D(int level, Pixmap bitmap, int border);
}

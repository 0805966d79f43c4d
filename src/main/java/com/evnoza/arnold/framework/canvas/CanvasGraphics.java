package com.evnoza.arnold.framework.canvas;

import com.evnoza.arnold.framework.Painting;

/**
 * <p>Painting over several layers; drawing goes to the current layer.</p>
 */
public interface CanvasGraphics extends Painting {

    void setLayer(int layer);
}

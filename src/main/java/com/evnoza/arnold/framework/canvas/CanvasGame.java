package com.evnoza.arnold.framework.canvas;

import com.evnoza.arnold.framework.BlindGame;

/**
 * <p>A game drawn with canvas graphics.</p>
 */
public interface CanvasGame extends BlindGame {

    CanvasGraphics getCanvasGraphics();
}

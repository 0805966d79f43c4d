package com.evnoza.arnold.framework.gl;

import com.evnoza.arnold.framework.GameApp;

/**
 * A game application that also makes textures.
 */
public interface GLGameApp extends GameApp {

    TexFactory getTexFactory();
}

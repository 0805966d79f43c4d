package com.evnoza.arnold.framework.gl;

import com.evnoza.arnold.framework.BlindGameFragment;

/**
 * A game fragment drawn with OpenGL.
 */
public interface GLGameFragment extends BlindGameFragment {

    GLGraphics getGLGraphics();
}

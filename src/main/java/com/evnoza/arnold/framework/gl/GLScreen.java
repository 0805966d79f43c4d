package com.evnoza.arnold.framework.gl;

import com.evnoza.arnold.framework.Screen;

/**
 * A screen shown by an OpenGL game fragment.
 */
public abstract class GLScreen extends Screen {
    public final GLGameFragment glGameFragment;

    public GLScreen(GLGameFragment glGameFragment) {
        this.glGameFragment = glGameFragment;
    }

    public GLGameFragment getGLGameFragment() {
        return glGameFragment;
    }
}

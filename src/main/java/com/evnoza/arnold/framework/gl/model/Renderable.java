package com.evnoza.arnold.framework.gl.model;

import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.OpenGLOutput;

/**
 * Declares two render entry points: one takes only GL handles, the other adds an output and a
 * time.
 */
public interface Renderable {
    void render(OpenGL openGL, OpenGLExt gles);

    void render(OpenGL openGL, OpenGLExt gles, OpenGLOutput output, float time);
}

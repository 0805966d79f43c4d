package com.evnoza.arnold.framework.gl;

/**
 * All OpenGL calls of the framework on one surface of the given size.
 */
public interface GLGraphics extends OpenGL, OpenGLExt, OpenGLOutput, OpenGLUtils {

    int getWidth();

    int getHeight();
}

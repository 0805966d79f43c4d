package com.evnoza.arnold.framework.impl;

import android.opengl.GLSurfaceView;

import com.evnoza.arnold.framework.gl.GLGraphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * Contains root implementation of OpenGL-specific {@link GLGraphics} for Android.
 * Main purpose of this class is concentrating implementation of {@link GLGraphics}
 * which is independent of EGL and OpenGL(ES) version.
 *
 * @see GLGraphics
 */
public abstract class AndroidGLGraphics implements GLGraphics {

    /**
     * OpenGL ES {@link GLSurfaceView} of current game fragment.
     */
    public GLSurfaceView glView;

    /**
     * OpenGL ES {@link GL10} which used in current implementation.
     */
    public GL10 gl10_;

    /**
     * Creates base part of OpenGL Android graphics implementation with basic parameters
     * which should be known in each OpenGL ES implementation.
     *
     * @param glView glView {@link GLSurfaceView} which will be used in the graphics.
     * @param gl10 gl10 {@link GL10} which will be used in the graphics.
     */
    public AndroidGLGraphics(GLSurfaceView glView, GL10 gl10) {
        // These references stay set until release().
        this.glView = glView;
        this.gl10_ = gl10;
    }

    /**
     * Drops the references to the view and the OpenGL interface.
     */
    public void release() {
        // In this class release only clears references, after which width and height report 0.
        glView = null;
        gl10_ = null;
    }

    /**
     * Returns height of the current {@link GLSurfaceView}.
     *
     * @return Height of {@link GLSurfaceView}, or 0 after release.
     */
    @Override
    public int getHeight() {
        // A local copy guards against release() on another thread nulling the field between the
        // check and the call.
        GLSurfaceView glView = this.glView;
        if(glView != null) {
            return glView.getHeight();
        }
        return 0;
    }

    /**
     * Returns width of the current {@link GLSurfaceView}.
     *
     * @return Width of {@link GLSurfaceView}, or 0 after release.
     */
    @Override
    public int getWidth() {
        GLSurfaceView glView = this.glView;
        if(glView != null) {
            return glView.getWidth();
        }
        return 0;
    }
}

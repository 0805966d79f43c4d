/*
 * Holds an opaque dark grey RGBA colour by default, which enable hands to the fixed-function light
 * model.
 */
package com.evnoza.arnold.framework.gl;

/**
 * The scene's ambient light colour.
 */
public class LightAmbient {
    public final float[] color = {0.2f, 0.2f, 0.2f, 1.0f};

    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void enable(OpenGL gl) {
        gl.glLightModelAmbient(color, 0);
    }
}

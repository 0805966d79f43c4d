/*
 * Keeps the four RGBA parameter arrays of one light slot. The setters change only the arrays;
 * enable switches the slot on and uploads all four, so edits take effect on the next enable call.
 */
package com.evnoza.arnold.framework.gl;

/**
 * A point light on one of the light slots; its position has w = 1.
 */
public class LightPoint {
    public final OpenGL.LightIndex index;
    public final float[] ambient = {0.2f, 0.2f, 0.2f, 1.0f};
    public final float[] diffuse = {1.0f, 1.0f, 1.0f, 1.0f};
    public final float[] specular = {0.0f, 0.0f, 0.0f, 1.0f};
    public final float[] position = {0.0f, 0.0f, 0.0f, 1.0f};

    public LightPoint(OpenGL.LightIndex index) {
        this.index = index;
    }

    public void setAmbient(float r, float g, float b, float a) {
        set(ambient, r, g, b, a);
    }

    public void setDiffuse(float r, float g, float b, float a) {
        set(diffuse, r, g, b, a);
    }

    public void setSpecular(float r, float g, float b, float a) {
        set(specular, r, g, b, a);
    }

    /**
     * Forces w to 1 so that OpenGL treats the position as a point, not a direction.
     */
    public void setPosition(float x, float y, float z) {
        set(position, x, y, z, 1.0f);
    }

    public void enable(OpenGL gl) {
        gl.glEnable(index);
        gl.glLightfv(index, OpenGL.LightParameter.AMBIENT, ambient, 0);
        gl.glLightfv(index, OpenGL.LightParameter.DIFFUSE, diffuse, 0);
        gl.glLightfv(index, OpenGL.LightParameter.SPECULAR, specular, 0);
        gl.glLightfv(index, OpenGL.LightParameter.POSITION, position, 0);
    }

    public void disable(OpenGL gl) {
        gl.glDisable(index);
    }

    /**
     * Writes into the first four entries of the target, which must hold at least four floats.
     */
    public static void set(float[] target, float r, float g, float b, float a) {
        target[0] = r;
        target[1] = g;
        target[2] = b;
        target[3] = a;
    }
}

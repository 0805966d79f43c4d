package com.evnoza.arnold.framework.impl;

import com.evnoza.arnold.framework.gl.Effect;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.OpenGLUtils;
import com.evnoza.arnold.framework.gl.Texture;

/**
 * In current implementation, procedural textures represents
 * a texture-object that uses an {@link Effect} to draw on
 * the screen.
 *
 * @see Texture
 * @see Effect
 */
public class AndroidProceduralTexture implements Texture {

    /**
     * Represents corresponding {@link Effect} which is
     * behind this texture.
     */
    public final Effect effect;

    /**
     * Creates new texture for the specified effect.
     *
     * @param effect Effect which is behind this texture.
     */
    public AndroidProceduralTexture(Effect effect) {
        // The effect cannot change afterwards, so one texture always stands for one effect.
        this.effect = effect;
    }

    /**
     * Returns 0, because there is no width for {@link Effect}s.
     */
    @Override
    public float getWidth() {
        // Callers that scale by texture size get 0 here and must not divide by it.
        return 0;
    }

    /**
     * Returns 0, because there is no height for {@link Effect}s.
     */
    @Override
    public float getHeight() {
        return 0;
    }

    /**
     * Does nothing, because filtering is represented in the
     * internal logic of {@link Effect}s.
     */
    @Override
    public void setFilters(
        OpenGL.FilterValue minification,
        OpenGL.FilterValue magnification) {
    }

    /**
     * Enables corresponding {@link Effect}, if the extension interface is available.
     *
     * @param gl OpenGL interface.
     * @param glExt OpenGL extension interface, which used to apply effect.
     *
     */
    @Override
    public void bind(OpenGL gl, OpenGLExt glExt) {
        // Without an extension interface, bind does nothing and the effect is not applied.
        if(glExt != null) {
            glExt.glEnableEffect(effect);
        }
    }

    /**
     * Does nothing, because there is no texture data to upload.
     *
     * @param gl OpenGL interface.
     * @param utils OpenGL utilities.
     */
    @Override
    public void upload(OpenGL gl, OpenGLUtils utils) {
    }

    /**
     * Does nothing, because there are no applicable filter values.
     *
     * @param gl OpenGL interface.
     */
    @Override
    public void applyFilters(OpenGL gl) {
    }

    /**
     * Disables previously used {@link Effect}, if the extension interface is available.
     *
     * @param gl OpenGL interface.
     * @param glExt OpenGL extension interface.
     * */
    @Override
    public void unbind(OpenGL gl, OpenGLExt glExt) {
        // glDisableEffect takes no effect argument, so bind and unbind must stay paired around
        // drawing.
        if(glExt != null) {
            glExt.glDisableEffect();
        }
    }

    /**
     * Does nothing, because there is nothing to dispose.
     *
     * @see Texture#dispose()
     */
    @Override
    public void dispose() {
    }

    /**
     * Does nothing, because there is nothing to delete.
     *
     * @param gl OpenGL interface.
     */
    @Override
    public void delete(OpenGL gl) {
    }
}

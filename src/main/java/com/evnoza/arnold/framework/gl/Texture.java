/*
 * A texture's lifecycle: upload, filters, binding, deletion and size queries.
 */
package com.evnoza.arnold.framework.gl;

public interface Texture {
    void bind(OpenGL gl, OpenGLExt ext);

    void unbind(OpenGL gl, OpenGLExt ext);

    void dispose();

    void setFilters(OpenGL.FilterValue minFilter, OpenGL.FilterValue magFilter);

    void upload(OpenGL gl, OpenGLUtils utils);

    void applyFilters(OpenGL gl);

    void delete(OpenGL gl);

    float getWidth();

    float getHeight();
}

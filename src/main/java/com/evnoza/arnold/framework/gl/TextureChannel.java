/*
 * Names the material map slot a texture is used for.
 */
package com.evnoza.arnold.framework.gl;

public enum TextureChannel {
    AMBIENT,
    DIFFUSE,
    OPACITY,
    BUMP
}

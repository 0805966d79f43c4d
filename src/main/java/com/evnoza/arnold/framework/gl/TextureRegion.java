/*
 * Turns a pixel rectangle inside a texture into normalized U and V bounds that SpriteBatcher
 * writes into its vertices.
 */
package com.evnoza.arnold.framework.gl;

public class TextureRegion {
    public final float rightU;

    public final float bottomV;

    public final float leftU;

    public final float topV;

    /**
     * For a 256-wide texture with x=64 and width=32, leftU is 0.25 and rightU is 0.375. bottomV
     * uses y + height, so it is greater than topV whenever the height is positive.
     */
    public TextureRegion(Texture texture, float x, float y, float width, float height) {
        float texWidth = texture.getWidth();
        float texHeight = texture.getHeight();
        this.leftU = x / texWidth;
        this.topV = y / texHeight;
        this.rightU = (x + width) / texWidth;
        this.bottomV = (y + height) / texHeight;
    }

    public float getBottomV() {
        return this.bottomV;
    }

    public float getLeftU() {
        return this.leftU;
    }

    public float getRightU() {
        return this.rightU;
    }

    public float getTopV() {
        return this.topV;
    }
}

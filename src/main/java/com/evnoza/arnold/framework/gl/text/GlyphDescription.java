/*
 * Describes one glyph of a bitmap font as a serializable value: its code point, its source
 * rectangle on the texture, a drawing offset, the horizontal area it occupies, and kerning toward
 * the glyphs that may follow it. Kerning is kept as two parallel arrays, where entry i of
 * kernings_ applies when nextGlyphCodePoints_[i] comes next. Builder starts every number at zero,
 * sets them one call at a time, appends kerning pairs to two lists in lockstep and converts them
 * to primitive arrays on build. GLFont turns each description into a texture region and a frame.
 */
package com.evnoza.arnold.framework.gl.text;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GlyphDescription implements Serializable
{
    /**
     * Changing this stops previously serialized descriptions, which are nested inside
     * FontDescription streams, from loading.
     */
    public static final long serialVersionUID = -4458206514891298211L;

    public final int codePoint_;
    public final float textureX_;
    public final float textureY_;
    public final float width_;
    public final float height_;
    public final float offsetX_;
    public final float offsetY_;
    /**
     * GLFont uses this as the advance to the next glyph, independent of width_.
     */
    public final float areaWidth_;
    /**
     * Parallel to kernings_; GLFont pairs the two by index and uses only as many entries as the
     * shorter array has.
     */
    public final int[] nextGlyphCodePoints_;
    public final float[] kernings_;

    public float getAreaWidth()
    {
        return areaWidth_;
    }

    public int getCodePoint()
    {
        return codePoint_;
    }

    public float getHeight()
    {
        return height_;
    }

    /**
     * Returns the stored array itself, so any change to it shows through this description.
     */
    public float[] getKernings()
    {
        return kernings_;
    }

    public int[] getNextGlyphCodePoints()
    {
        return nextGlyphCodePoints_;
    }

    public float getOffsetX()
    {
        return offsetX_;
    }

    public float getOffsetY()
    {
        return offsetY_;
    }

    public float getTextureX()
    {
        return textureX_;
    }

    public float getTextureY()
    {
        return textureY_;
    }

    public float getWidth()
    {
        return width_;
    }

    /**
     * Both kerning arrays must be non-null, since GLFont reads their lengths when linking kerning.
     */
    public GlyphDescription(final int codePoint, final float textureX, final float textureY, final float width,
            final float height, final float offsetX, final float offsetY, final float areaWidth,
            final int[] nextGlyphCodePoints, final float[] kernings)
    {
        this.codePoint_ = codePoint;
        this.textureX_ = textureX;
        this.textureY_ = textureY;
        this.width_ = width;
        this.height_ = height;
        this.offsetX_ = offsetX;
        this.offsetY_ = offsetY;
        this.areaWidth_ = areaWidth;
        this.nextGlyphCodePoints_ = nextGlyphCodePoints;
        this.kernings_ = kernings;
    }

    public static class Builder
    {
        public final int codePoint;
        public float textureX;
        public float textureY;
        public float width;
        public float height;
        public float offsetX;
        public float offsetY;
        public float areaWidth;
        public final List<Integer> nextCodePoints;
        public final List<Float> kerningValues;

        /**
         * Only the code point is fixed at creation, and all geometry defaults to zero, so an
         * areaWidth left unset gives the glyph no advance.
         */
        public Builder(final int codePoint)
        {
            this.codePoint = codePoint;
            this.textureX = 0.f;
            this.textureY = 0.f;
            this.width = 0.f;
            this.height = 0.f;
            this.offsetX = 0.f;
            this.offsetY = 0.f;
            this.areaWidth = 0.f;
            this.nextCodePoints = new ArrayList<Integer>();
            this.kerningValues = new ArrayList<Float>();
        }

        public GlyphDescription build()
        {
            // Each build creates fresh arrays, so adding kerning pairs afterwards does not change
            // descriptions already built.
            final int[] codePoints = toIntArray(nextCodePoints);
            final float[] kernings = toFloatArray(kerningValues);
            return new GlyphDescription(codePoint, textureX, textureY, width, height,
                    offsetX, offsetY, areaWidth, codePoints, kernings);
        }

        public Builder textureX(final float textureX)
        {
            this.textureX = textureX;
            return this;
        }

        public Builder textureY(final float textureY)
        {
            this.textureY = textureY;
            return this;
        }

        public Builder width(final float width)
        {
            this.width = width;
            return this;
        }

        public Builder height(final float height)
        {
            this.height = height;
            return this;
        }

        public Builder offsetX(final float offsetX)
        {
            this.offsetX = offsetX;
            return this;
        }

        public Builder offsetY(final float offsetY)
        {
            this.offsetY = offsetY;
            return this;
        }

        public Builder areaWidth(final float areaWidth)
        {
            this.areaWidth = areaWidth;
            return this;
        }

        /**
         * Appending to both lists in one call keeps index i of each referring to the same pair; a
         * code point added twice yields two separate entries.
         */
        public Builder kerning(final int codePoint, final float kerning)
        {
            this.nextCodePoints.add(codePoint);
            this.kerningValues.add(kerning);
            return this;
        }

        public final int[] toIntArray(final List<Integer> integers)
        {
            final int size = integers.size();
            final int[] result = new int[size];
            for (int i = 0; i < size; i++)
            {
                // Unboxing throws a NullPointerException if a null was added to the public list
                // directly; kerning() itself only adds boxed primitives.
                result[i] = integers.get(i);
            }
            return result;
        }

        public final float[] toFloatArray(final List<Float> floats)
        {
            final int size = floats.size();
            final float[] result = new float[size];
            for (int i = 0; i < size; i++)
            {
                result[i] = floats.get(i);
            }
            return result;
        }
    }
}

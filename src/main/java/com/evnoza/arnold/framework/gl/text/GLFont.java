/*
 * Builds a map from code point to SpriteFrame for one texture out of a FontDescription. It inserts
 * line break, space, non-breaking space and tab frames first, then one textured frame per glyph
 * description, and then links kerning between frames once all of them exist. Lookups fall back to
 * the unknown-character frame, and then to an empty frame, so callers always get a frame back.
 */
package com.evnoza.arnold.framework.gl.text;

import android.util.SparseArray;

import com.evnoza.arnold.framework.gl.Texture;
import com.evnoza.arnold.framework.gl.TextureRegion;

import unnamed.SpriteFrame;

/**
 * A bitmap font: glyph frames on one texture, looked up by code point.
 */
public class GLFont
{
    public final float height;
    public final SparseArray<SpriteFrame> glyphs = new SparseArray<SpriteFrame>();

    public GLFont(final Texture texture, final FontDescription fd)
    {
        this.height = fd.getFontHeight();
        addGlyphs(texture, fd, glyphs);
    }

    /**
     * @return glyph frame by a given code point, the frame of the unknown character if there is none,
     *         or an empty frame if the font has no unknown character either
     */
    public SpriteFrame getGlyph(final int codePoint)
    {
        // SparseArray.get returns null for a missing key, which sends the lookup to the fallbacks
        // below.
        final SpriteFrame result = glyphs.get(codePoint);
        if (result != null)
        {
            return result;
        }
        final SpriteFrame defaultResult = glyphs.get(CodePoints.UNKNOWN);
        return defaultResult != null ? defaultResult : SpriteFrame.EMPTY;
    }

    public float getHeight()
    {
        return height;
    }

    /**
     * Adds special symbols and glyphs from the font description to the frames, then links their kernings.
     */
    public final void addGlyphs(final Texture texture, final FontDescription fontDesc,
            final SparseArray<SpriteFrame> glyphs)
    {
        // Space width comes from the font height, not from any glyph: a height of 20 gives both
        // spaces an advance of 20 and the tab 60.
        final float spaceWidth = fontDesc.getFontHeight();
        final GlyphDescription[] glyphDescriptions = fontDesc.getGlyphDescriptions();

        // Special glyphs go in first so that a description with the same code point replaces them
        // through put; kerning is linked last because it must find frames for both sides of each
        // pair.
        addSpecialGlyphs(spaceWidth, glyphs);
        addGlyphRegions(texture, glyphDescriptions, glyphs);
        linkKerning(glyphDescriptions, glyphs);
    }

    public final void addSpecialGlyphs(final float spaceWidth, final SparseArray<SpriteFrame> glyphs)
    {
        //
        // Line break, spaces and tab have no texture region; only their advance matters.
        //
        final SpriteFrame lineBreak = new SpriteFrame(null, CodePoints.LINE_BREAK, 0, 0, 0, 0, 0);
        // The null region and zero sizes leave only the last argument, which addGlyphRegions fills
        // with the advance, so these frames only move the pen.
        final SpriteFrame space = new SpriteFrame(null, CodePoints.SPACE_1, 0, 0, 0, 0, spaceWidth);
        final SpriteFrame nbs = new SpriteFrame(null, CodePoints.SPACE_2, 0, 0, 0, 0, spaceWidth);
        final SpriteFrame tab = new SpriteFrame(null, CodePoints.TAB, 0, 0, 0, 0, 3 * spaceWidth);
        glyphs.put(CodePoints.LINE_BREAK, lineBreak);
        glyphs.put(CodePoints.SPACE_1, space);
        glyphs.put(CodePoints.SPACE_2, nbs);
        glyphs.put(CodePoints.TAB, tab);
    }

    public final void addGlyphRegions(final Texture texture, final GlyphDescription[] glyphDescriptions,
            final SparseArray<SpriteFrame> glyphs)
    {
        for (final GlyphDescription glyphDesc : glyphDescriptions)
        {
            final int codePoint = glyphDesc.getCodePoint();
            final float textureX = glyphDesc.getTextureX();
            final float textureY = glyphDesc.getTextureY();
            final float width = glyphDesc.getWidth();
            final float height = glyphDesc.getHeight();
            final float offsetX = glyphDesc.getOffsetX();
            final float offsetY = glyphDesc.getOffsetY();
            // areaWidth becomes the frame's advance, kept apart from the drawn width, so a glyph
            // can take up more or less horizontal space than its bitmap.
            final float advance = glyphDesc.getAreaWidth();
            final TextureRegion region = new TextureRegion(texture, textureX, textureY, width, height);
            glyphs.put(codePoint, new SpriteFrame(region, codePoint, width, height, offsetX, offsetY, advance));
        }
    }

    public final void linkKerning(final GlyphDescription[] glyphs, final SparseArray<SpriteFrame> frames)
    {
        for (final GlyphDescription curGlyph : glyphs)
        {
            // If descriptions repeat a code point, the map holds the last one put, so the kerning
            // of every duplicate is attached to that frame.
            final SpriteFrame curFrame = frames.get(curGlyph.getCodePoint());
            if (curFrame == null)
            {
                continue;
            }
            //
            final int[] nextCodePoints = curGlyph.getNextGlyphCodePoints();
            final float[] kernings = curGlyph.getKernings();
            // Pairs are matched by index, and the excess of the longer array is ignored: three
            // code points with two kernings link only two pairs.
            final int count = Math.min(nextCodePoints.length, kernings.length);
            for (int i = 0; i < count; i++)
            {
                final int nextCodePoint = nextCodePoints[i];
                final float kerning = kernings[i];
                final SpriteFrame nextGlyph = frames.get(nextCodePoint);
                // A pair whose following code point has no frame, either from a description or a
                // special glyph, is dropped.
                if (nextGlyph == null)
                {
                    continue;
                }
                curFrame.addKerning(nextGlyph, kerning);
            }
        }
    }
}

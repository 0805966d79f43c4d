package com.evnoza.arnold.framework.gl.text;

import com.evnoza.arnold.framework.gl.SpriteBatcher;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlacedSprite;
import unnamed.SpriteFrame;
import unnamed.WhitespaceChecker;

/**
 * Implements the layout of text by placing glyphs/frames in space.
 * <p/>
 * The text is broken into lines no wider than the given width, then each line is aligned. The resulting placed
 * sprites are owned by the instance and taken from a pool, as are the temporary lines.
 */
public class GLText
{
    public final GLFont font;
    public final float width;
    public final Align align;

    public final List<SpriteFrame> glyphs;
    public final List<Line> lines;

    public String text;
    public float scale;

    public final Pool<Line> linePool;
    public final List<PlacedSprite> sprites;
    public final Pool<PlacedSprite> spritePool;

    /**
     * Creates an instance of a GLText, specifying all main characteristics.
     *
     * @param font  font for the text
     * @param width maximum width of the text block
     * @param align alignment mode
     */
    public GLText(final GLFont font, final float width, final Align align)
    {
        this.font = font;
        this.width = width;
        this.align = align;
        this.glyphs = new ArrayList<SpriteFrame>();
        this.lines = new ArrayList<Line>();
        this.sprites = new ArrayList<PlacedSprite>();

        this.text = null;
        this.scale = 1.0f;

        this.linePool = createLinePool();
        this.spritePool = createSpritePool();
    }

    /**
     * Draws the laid out text as a collection of characters.
     *
     * @param batcher sprite batcher the characters are drawn with
     * @param x       horizontal position of the text block
     * @param y       vertical position of the text block
     */
    public void draw(final SpriteBatcher batcher, final float x, float y)
    {
        for (final PlacedSprite sprite : sprites)
        {
            sprite.draw(batcher, x, y);
        }
    }

    /**
     * Lays out the given text at the given scale, unless both are the same as for the previous call.
     */
    public void set(final String text, final float scale)
    {
        // The first call always lays out because text starts as null. A null text lays out as
        // empty text and is never treated as cached.
        final boolean isSameText = this.text != null && this.text.equals(text);
        // Exact float comparison, so any change in scale forces a new layout.
        final boolean isSameScale = this.scale == scale;
        final boolean useCache = isSameText && isSameScale;
        if (!useCache)
        {
            layout(text, scale);
            this.text = text;
            this.scale = scale;
        }
    }

    public final void layout(final String text, final float scale)
    {
        // The previous sprites go back to the pool before the new layout takes sprites from it.
        releaseSprites(this.sprites);
        //
        appendGlyphs(this.font, this.glyphs, text);
        //
        final float lineHeight = this.font.getHeight();
        breakLines(this.glyphs, this.lines, this.width, lineHeight, scale);
        // The glyph list is only scratch space for breakLines, so it is emptied for reuse.
        this.glyphs.clear();
        //
        trimSpaces(this.lines);
        alignLines(this.lines, this.align, this.width);
        //
        collectSprites(this.lines, this.sprites);
        //
        freeLines(this.lines);
    }

    public final void appendGlyphs(final GLFont font, final List<SpriteFrame> glyphs, final String text)
    {
        final int textLength = text != null ? text.length() : 0;
        //
        for (int i = 0; i < textLength; )
        {
            final int codePoint = text.codePointAt(i);
            // Unsupported code points still yield a glyph through the font's fallback.
            final SpriteFrame glyph = font.getGlyph(codePoint);
            glyphs.add(glyph);
            //
            final int charCount = Character.charCount(codePoint);
            i += charCount;
        }
    }

    public final void trimSpaces(final List<Line> lines)
    {
        // Leading whitespace of the first line and trailing whitespace of the last line are kept,
        // so a single line is never trimmed.
        final int size = lines.size();
        for (int i = 0; i < size; i++)
        {
            final Line line = lines.get(i);
            if (i > 0)
            {
                trimLeading(line);
            }
            if (i < size - 1)
            {
                trimTrailing(line);
            }
        }
    }

    public final void trimLeading(final Line line)
    {
        final int size = line.sprites.size();
        if (size > 0)
        {
            final PlacedSprite first = line.sprites.get(0);
            // At most one whitespace sprite is removed at each end.
            if (WhitespaceChecker.isWhitespace(first))
            {
                //
                // Shift the rest of the line left by the distance between the leading space and the next sprite.
                //
                if (size > 1)
                {
                    final PlacedSprite second = line.sprites.get(1);
                    // For example, if the second sprite starts 8 to the right of the space, every
                    // remaining sprite moves left by 8 and the width drops by 8.
                    final float deltaX = first.deltaXTo(second);
                    for (int i = 1; i < line.sprites.size(); i++)
                    {
                        final PlacedSprite cur = line.sprites.get(i);
                        cur.moveX(-1 * deltaX);
                    }
                    line.width = line.width - deltaX;
                }
                else
                {
                    line.width = 0;
                }
                spritePool.free(first);
                line.sprites.remove(0);
            }
        }
    }

    public final void trimTrailing(final Line line)
    {
        final int size = line.sprites.size();
        if (size > 0)
        {
            final PlacedSprite last = line.sprites.get(size - 1);
            if (WhitespaceChecker.isWhitespace(last))
            {
                // The first sprite sits at x 0, so the line now ends where the removed sprite started.
                line.width = size > 1 ? line.sprites.get(0).deltaXTo(last) : 0;
                spritePool.free(last);
                line.sprites.remove(size - 1);
            }
        }
    }

    public final void breakLines(final List<SpriteFrame> glyphs, final List<Line> lines,
            final float maxWidth, final float lineHeight, final float scale)
    {
        // Text with no glyphs still produces one line of width 0.
        Line curLine = linePool.newObject();
        final int size = glyphs.size();
        float curX = 0;
        float curY = 0;
        float kerning = 0;
        //
        for (int i = 0; i < size; )
        {
            final SpriteFrame curGlyph = glyphs.get(i);
            final float curWidth = curGlyph.getAdvance() * scale;

            final boolean isEol = curGlyph.getCodePoint() == CodePoints.LINE_BREAK;
            // For example, with maxWidth 100, curX 90 and an advance of 15, 105 > 100, so the
            // glyph moves to the next line. A glyph wider than maxWidth overflows even at x 0 and
            // is preceded by an empty line.
            final boolean isOverflow = curX + curWidth > maxWidth;
            if (isEol || isOverflow)
            {
                //
                // Close the current line without the kerning towards this glyph and start a new one below.
                //
                curLine.width = curX - kerning;
                lines.add(curLine);
                //
                curLine = linePool.newObject();
                curX = 0;
                curY = curY + lineHeight * scale;
            }
            i++;
            // Kerning towards the next glyph is added after this glyph's advance; the last glyph
            // gets none.
            kerning = i < size ? curGlyph.getKerning(glyphs.get(i)) * scale : 0;

            final PlacedSprite sprite = spritePool.newObject();
            sprite.bind(curGlyph, curX, curY, scale);
            curLine.sprites.add(sprite);

            curX += curWidth + kerning;
        }
        //
        // Last line width is taken with no kerning.
        //
        curLine.width = curX - kerning;
        lines.add(curLine);
    }

    public final void alignLines(final List<Line> lines, final Align align, final float width)
    {
        for (final Line line : lines)
        {
            alignLine(line, align, width);
        }
    }

    public final void alignLine(final Line line, final Align align, final float width)
    {
        switch (align)
        {
        case LEFT:
        {
            alignLeft(line, width);
            break;
        }
        case RIGHT:
        {
            alignRight(line, width);
            break;
        }
        case CENTER:
        {
            alignCenter(line, width);
            break;
        }
        case JUSTIFY:
        {
            justify(line, width);
            break;
        }
        }
    }

    public final void justify(final Line line, final float width)
    {
        final int spaceCount = countSpaces(line);
        if (spaceCount > 0)
        {
            justifyLine(line, width, spaceCount);
        }
        else
        {
            final int spriteCount = countVisibleSprites(line);
            if (spriteCount > 0)
            {
                justifySprites(line, width, spriteCount);
            }
        }
    }

    public final void alignCenter(final Line line, final float width)
    {
        // For example, width 100 and line width 60 move every sprite right by 20. A line wider
        // than width gets a negative offset.
        final float leftOffset = (width - line.width) / 2f;
        for (final PlacedSprite curSprite : line.sprites)
        {
            curSprite.moveX(leftOffset);
        }
    }

    public final void alignRight(final Line line, final float width)
    {
        // The offset is negative for a line wider than width.
        final float offset = width - line.width;
        for (final PlacedSprite curSprite : line.sprites)
        {
            curSprite.moveX(offset);
        }
    }

    public final void justifySprites(final Line line, final float lineWidth, final int spriteCount)
    {
        // A line with one visible sprite is left in place.
        if (spriteCount > 1)
        {
            //
            // The free space is spread between sprites with a size more than zero.
            //
            final float spaceIncrement = (lineWidth - line.width) / (spriteCount - 1);
            float delta = 0f;
            for (final PlacedSprite sprite : line.sprites)
            {
                // A negative increment, from a line wider than width, leaves every sprite in
                // place.
                if (delta > 0f)
                {
                    sprite.moveX(delta);
                }
                final boolean isVisible = sprite.getSpriteSize() > 0;
                if (isVisible)
                {
                    delta += spaceIncrement;
                }
            }
        }
    }

    public final int countVisibleSprites(final Line line)
    {
        int result = 0;
        for (final PlacedSprite sprite : line.sprites)
        {
            final boolean isVisible = sprite.getSpriteSize() > 0;
            if (isVisible)
            {
                result++;
            }
        }
        return result;
    }

    public final void justifyLine(final Line line, final float lineWidth, final int spaceCount)
    {
        //
        // Every sprite from the n-th space on is shifted by n increments.
        //
        if (spaceCount > 0)
        {
            // For example, width 100, line width 80 and 4 whitespace sprites give 5. The second
            // whitespace sprite and everything up to the third move by 10, the whitespace sprite
            // itself included.
            final float spaceIncrement = (lineWidth - line.width) / spaceCount;
            int spacesSoFar = 0;
            for (final PlacedSprite sprite : line.sprites)
            {
                if (WhitespaceChecker.isWhitespace(sprite))
                {
                    spacesSoFar++;
                }
                if (spacesSoFar > 0)
                {
                    final float delta = spacesSoFar * spaceIncrement;
                    sprite.moveX(delta);
                }
            }
        }
    }

    public final int countSpaces(final Line line)
    {
        int result = 0;
        for (final PlacedSprite sprite : line.sprites)
        {
            if (WhitespaceChecker.isWhitespace(sprite))
            {
                result++;
            }
        }
        return result;
    }

    public final void alignLeft(final Line line, final float width)
    {
        //
        // Lines are already laid out from the left edge, so this is a no-op.
        //
    }

    public final void collectSprites(final List<Line> lines, final List<PlacedSprite> sprites)
    {
        for (final Line line : lines)
        {
            sprites.addAll(line.sprites);
            //
            line.sprites.clear();
        }
    }

    public final void freeLines(final List<Line> lines)
    {
        for (final Line line : lines)
        {
            // This keeps pooled lines empty even if collectSprites did not run first.
            line.sprites.clear();
            linePool.free(line);
        }
        lines.clear();
    }

    public final void releaseSprites(final List<PlacedSprite> sprites)
    {
        for (final PlacedSprite sprite : sprites)
        {
            spritePool.free(sprite);
        }
        sprites.clear();
    }

    public final Pool<PlacedSprite> createSpritePool()
    {
        final Pool.PoolObjectFactory<PlacedSprite> factory = new Pool.PoolObjectFactory<PlacedSprite>()
        {
            @Override
            public PlacedSprite createObject()
            {
                return new PlacedSprite();
            }
        };
        return new Pool<PlacedSprite>(factory, 512);
    }

    public final Pool<Line> createLinePool()
    {
        final Pool.PoolObjectFactory<Line> factory = new Pool.PoolObjectFactory<Line>()
        {
            @Override
            public Line createObject()
            {
                return new Line();
            }
        };
        return new Pool<Line>(factory, 16);
    }

    /**
     * Alignment modes for text.
     */
    public static enum Align
    {
        /**
         * Lines start at the left edge.
         */
        LEFT,
        /**
         * Lines end at the right edge.
         */
        RIGHT,
        /**
         * Lines are centered within the width.
         */
        CENTER,
        /**
         * Lines are stretched to the full width by widening spaces, or by spreading visible sprites if a line has no
         * spaces.
         */
        JUSTIFY
    }

    /**
     * A line of placed sprites with its width; pool-allocated during layout.
     */
    public static class Line
    {
        /**
         * breakLines always overwrites this before a pooled line is used, so no reset is needed.
         */
        public float width;
        public final List<PlacedSprite> sprites = new ArrayList<PlacedSprite>();

        public Line()
        {
        }
    }
}

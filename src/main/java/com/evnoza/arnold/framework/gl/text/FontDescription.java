/*
 * Holds a font's line height and its glyph descriptions as a serializable value. It is either
 * assembled through Builder, which collects glyphs in call order and copies them into an array on
 * build, or read back with load from an object stream. GLFont takes the height and array from it
 * to create its frames.
 */
package com.evnoza.arnold.framework.gl.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FontDescription implements Serializable
{
    /**
     * Must match the value recorded in already serialized font data, since Java serialization
     * rejects a stream whose class UID differs with an InvalidClassException.
     */
    public static final long serialVersionUID = -3794739299280964231L;

    public final float fontHeight_;
    public final GlyphDescription[] glyphDescriptions_;

    public static class Builder
    {
        public final float height;
        public final List<GlyphDescription> glyphs;

        public Builder(final float height)
        {
            this.height = height;
            this.glyphs = new ArrayList<GlyphDescription>();
        }

        public FontDescription build()
        {
            final GlyphDescription[] array = toArray(glyphs);
            return new FontDescription(height, array);
        }

        public Builder glyph(final GlyphDescription glyph)
        {
            glyphs.add(glyph);
            return this;
        }

        /**
         * Copies into a new array of exact size, keeping the order in which glyph was called; an
         * empty builder yields a zero-length array.
         */
        public final GlyphDescription[] toArray(final List<GlyphDescription> glyphs)
        {
            final int size = glyphs.size();
            final GlyphDescription[] result = new GlyphDescription[size];
            for (int i = 0; i < size; i++)
            {
                result[i] = glyphs.get(i);
            }
            return result;
        }
    }

    /**
     * Reads a serialized font description from the stream and closes the stream reader.
     *
     * @return the font description, or null if its class cannot be found
     */
    public static FontDescription load(final InputStream stream)
    {
        try
        {
            // Declared outside the inner try so the finally block can close it; it stays null if
            // the ObjectInputStream constructor fails while reading the stream header, and closing
            // it also closes the wrapped stream.
            ObjectInputStream ois = null;
            try
            {
                ois = new ObjectInputStream(stream);
                final Object object = ois.readObject();
                return (FontDescription)object;
            }
            catch (final ClassNotFoundException e)
            {
                return null;
            }
            finally
            {
                if (ois != null)
                {
                    ois.close();
                }
            }
        }
        catch (final IOException e)
        {
            // The IOException reaches the caller unchecked; throwing the return value only tells
            // the compiler that control ends here, since sneakyThrow itself always throws.
            throw sneakyThrow(e);
        }
    }

    public float getFontHeight()
    {
        return fontHeight_;
    }

    public GlyphDescription[] getGlyphDescriptions()
    {
        return glyphDescriptions_;
    }

    /**
     * Stores the array reference as given, and getGlyphDescriptions hands back that same array.
     */
    public FontDescription(final float fontHeight, final GlyphDescription[] glyphDescriptions)
    {
        this.fontHeight_ = fontHeight;
        this.glyphDescriptions_ = glyphDescriptions;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // At the call site T is inferred as RuntimeException, and the cast is erased, so the
        // original exception is thrown unchanged.
        throw (T)thrown;
    }
}

package com.evnoza.arnold.framework;

/**
 * <p>A raster image of a given size and pixel format.</p>
 */
public interface Pixmap {

    Pixmap copyArea(float x, float y, float width, float height);

    void dispose();

    Format getFormat();

    float getWidth();

    float getHeight();

    Color getPixelColor(float x, float y);

    int getPixelColorBytesARGB(float x, float y);

    /**
     * @return every pixel as ARGB, row by row.
     */
    int[] getPixelsBytesARGB();

    Pixmap getScaledCopy(float scale);

    void resize(float width, float height);

    /**
     * <p>Pixel layouts.</p>
     */
    enum Format {
        ARGB8888, ARGB4444, RGB565
    }
}

/*
 * Declares the drawing half of a pixmap: shapes, pixels, other pixmaps and text are drawn in a
 * Color or, for pixels, also in a packed ARGB int. getTextBounds measures text with the same font
 * and size that drawText takes, so text can be placed before it is drawn.
 */
package com.evnoza.arnold.framework;

/**
 * <p>A pixmap that can be drawn on.</p>
 */
public interface Painting extends Pixmap {

    void clear();

    void drawCircle(float x, float y, float radius, Color color);

    void drawLine(float startX, float startY, float endX, float endY, Color color);

    void drawPixel(float x, float y, Color color);

    void drawPixel(float x, float y, int argb);

    void drawPixmap(Pixmap pixmap, float x, float y);

    /**
     * The drawPixmap overloads take the whole pixmap, a source rectangle of it, or a source
     * rectangle plus a destination width and height.
     */
    void drawPixmap(Pixmap pixmap, float x, float y, float sourceX, float sourceY,
                    float width, float height);

    void drawPixmap(Pixmap pixmap, float x, float y, float sourceX, float sourceY,
                    float sourceWidth, float sourceHeight, float destinationWidth,
                    float destinationHeight);

    void drawRect(float x, float y, float width, float height, Color color);

    void drawText(String text, float x, float y, Font font, float size, Color color);

    void fill(Color color);

    /**
     * @return width (x) and height (y) that the text takes.
     */
    XY getTextBounds(String text, Font font, float size);

    void setPixel(float x, float y, Color color);

    void setPixel(float x, float y, int argb);

    void setPixmap(Pixmap pixmap, float x, float y);
}

/*
 * Keeps one CanvasPainter per layer and routes every drawing and query call to the layer setLayer
 * last selected, starting at layer 0. The bitmaps array exposes each painter's bitmap in layer
 * order so the render view can composite them, lowest index first. resize and dispose act on all
 * layers at once, not only the current one.
 */
package com.evnoza.arnold.framework.impl;

import android.graphics.Bitmap;

import com.evnoza.arnold.framework.Color;
import com.evnoza.arnold.framework.Font;
import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.XY;
import com.evnoza.arnold.framework.canvas.CanvasGraphics;

import unnamed.CanvasPainter;

public class AndroidCanvasGraphics implements CanvasGraphics {
    /**
     * Target of all drawing and reads; it only ever holds an element of pixmaps, because setLayer
     * assigns only in-range entries.
     */
    public CanvasPainter currentPixmap;
    public CanvasPainter[] pixmaps;
    /**
     * Index i holds the bitmap of pixmaps[i]. getBitmaps returns this same array, not a copy.
     */
    public Bitmap[] bitmaps;

    /**
     * layersCount must be at least 1 because currentPixmap is taken from index 0, and layerFormats
     * needs at least layersCount entries.
     */
    public AndroidCanvasGraphics(int layersCount, float width, float height, Pixmap.Format[] layerFormats) {
        this.pixmaps = new CanvasPainter[layersCount];
        this.bitmaps = new Bitmap[layersCount];

        for (int i = 0; i < layersCount; ++i) {
            pixmaps[i] = new CanvasPainter(width, height, layerFormats[i]);
            // The reference read here is kept; resize and the other methods here never reassign
            // entries of bitmaps.
            bitmaps[i] = pixmaps[i].bitmap;
        }

        this.currentPixmap = pixmaps[0];
    }

    public Bitmap[] getBitmaps() {
        return bitmaps;
    }

    @Override
    public void clear() {
        currentPixmap.clear();
    }

    @Override
    public Pixmap copyArea(float sourceX, float sourceY, float width, float height) {
        // Reads such as this one see only the current layer, not the composited image.
        return currentPixmap.copyArea(sourceX, sourceY, width, height);
    }

    @Override
    public void dispose() {
        for (int i = 0; i < pixmaps.length; ++i) {
            pixmaps[i].dispose();
        }
    }

    @Override
    public void drawCircle(float centerX, float centerY, float radius, Color color) {
        currentPixmap.drawCircle(centerX, centerY, radius, color);
    }

    @Override
    public void drawLine(float startX, float startY, float endX, float endY, Color color) {
        currentPixmap.drawLine(startX, startY, endX, endY, color);
    }

    @Override
    public void drawPixel(float pointX, float pointY, Color color) {
        currentPixmap.drawPixel(pointX, pointY, color);
    }

    @Override
    public void drawPixel(float pointX, float pointY, int color) {
        currentPixmap.drawPixel(pointX, pointY, color);
    }

    @Override
    public void drawPixmap(Pixmap pixmap, float leftX, float topY) {
        currentPixmap.drawPixmap(pixmap, leftX, topY);
    }

    @Override
    public void drawPixmap(Pixmap pixmap, float leftX, float topY, float sourceX, float sourceY,
                           float width, float height) {
        currentPixmap.drawPixmap(pixmap, leftX, topY, sourceX, sourceY, width, height);
    }

    @Override
    public void drawPixmap(Pixmap pixmap, float leftX, float topY, float sourceX, float sourceY,
                           float sourceWidth, float sourceHeight, float destinationWidth,
                           float destinationHeight) {
        currentPixmap.drawPixmap(pixmap, leftX, topY, sourceX, sourceY, sourceWidth, sourceHeight,
                destinationWidth, destinationHeight);
    }

    @Override
    public void drawRect(float leftX, float topY, float width, float height, Color color) {
        currentPixmap.drawRect(leftX, topY, width, height, color);
    }

    @Override
    public void drawText(String text, float leftX, float bottomY, Font font, float fontSize,
                         Color color) {
        currentPixmap.drawText(text, leftX, bottomY, font, fontSize, color);
    }

    @Override
    public void fill(Color color) {
        currentPixmap.fill(color);
    }

    @Override
    public Pixmap.Format getFormat() {
        return currentPixmap.getFormat();
    }

    @Override
    public float getHeight() {
        return currentPixmap.getHeight();
    }

    @Override
    public Color getPixelColor(float pointX, float pointY) {
        return currentPixmap.getPixelColor(pointX, pointY);
    }

    @Override
    public int getPixelColorBytesARGB(float pointX, float pointY) {
        return currentPixmap.getPixelColorBytesARGB(pointX, pointY);
    }

    @Override
    public int[] getPixelsBytesARGB() {
        return currentPixmap.getPixelsBytesARGB();
    }

    @Override
    public Pixmap getScaledCopy(float scale) {
        return currentPixmap.getScaledCopy(scale);
    }

    @Override
    public XY getTextBounds(String text, Font font, float fontSize) {
        return currentPixmap.getTextBounds(text, font, fontSize);
    }

    @Override
    public float getWidth() {
        return currentPixmap.getWidth();
    }

    @Override
    public void resize(float newWidth, float newHeight) {
        for (int i = 0; i < pixmaps.length; ++i) {
            // Every layer gets the same size so the layers stay aligned when the render view
            // stretches each bitmap onto the same destination rectangle.
            pixmaps[i].resize(newWidth, newHeight);
        }
    }

    @Override
    public void setLayer(int layer) {
        // An out-of-range index is ignored without error. With 3 layers, setLayer(3) or
        // setLayer(-1) keeps drawing on the layer chosen before.
        if (layer >= 0 && layer < pixmaps.length)
            currentPixmap = pixmaps[layer];
    }

    @Override
    public void setPixel(float pointX, float pointY, Color color) {
        currentPixmap.setPixel(pointX, pointY, color);
    }

    @Override
    public void setPixel(float pointX, float pointY, int color) {
        currentPixmap.setPixel(pointX, pointY, color);
    }

    @Override
    public void setPixmap(Pixmap pixmap, float leftX, float topY) {
        currentPixmap.setPixmap(pixmap, leftX, topY);
    }
}

package com.evnoza.arnold.framework;

public class Color {

    public static final Color WHITE = new Color(0xffffffff);
    public static final Color BLACK = new Color(0xff000000);
    /**
     * Alpha 0 makes this fully transparent.
     */
    public static final Color COLORLESS = new Color(0x00000000);

    public int argb;

    /**
     * Creates a new Color instance.
     *
     * @param bytesARGB 4-byte int value which represents ARGB color, e.g. 0xffffffff
     */
    public Color(int bytesARGB) {
        argb = bytesARGB;
    }

    public int getAlpha() {
        // The unsigned shift is required because alpha holds the sign bit. With >> the opaque
        // value 0xff000000 would give -1 instead of 255.
        return (argb & 0xff000000) >>> 24;
    }

    public int getBlue() {
        return argb & 0x000000ff;
    }

    public int getBytesARGB() {
        return argb;
    }

    public int getGreen() {
        return (argb & 0x0000ff00) >> 8;
    }

    /**
     * Gets red byte.
     *
     * @return Integer value in the range [0, 255].
     */
    public int getRed() {
        return (argb & 0x00ff0000) >> 16;
    }

    public void setAlpha(int alpha) {
        // Inputs are not masked, so a value outside [0, 255] spills into the neighbouring channel
        // or the sign bit.
        argb = (alpha << 24) | (argb & 0x00ffffff);
    }

    public void setBlue(int blue) {
        argb = blue | (argb & 0xffffff00);
    }

    public void setBytesARGB(int bytesARGB) {
        argb = bytesARGB;
    }

    public void setGreen(int green) {
        // For example, setGreen(0x100) shifts to 0x10000 and sets the lowest red bit.
        argb = (green << 8) | (argb & 0xffff00ff);
    }

    /**
     * Sets the red value of the color.
     *
     * @param red Integer value in the range [0, 255].
     */
    public void setRed(int red) {
        argb = (red << 16) | (argb & 0xff00ffff);
    }

    /**
     * Creates a copy of the color.
     *
     * @param color The original color.
     */
    public Color(Color color) {
        argb = color.getBytesARGB();
    }

    /**
     * Builds an instance of Color via its alpha, red, green and blue components.
     * Each of the values is in the range [0, 255].
     *
     * @param alpha Alpha component value.
     * @param red   Red component value.
     * @param green Green component value.
     * @param blue  Blue component value.
     */
    public Color(int alpha, int red, int green, int blue) {
        // Components are not masked either. Values outside [0, 255] overlap other channels when
        // OR-ed together.
        argb = (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}

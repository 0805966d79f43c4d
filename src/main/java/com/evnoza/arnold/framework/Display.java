package com.evnoza.arnold.framework;

/**
 * <p>Screen dimensions and resolution information (dpi).</p>
 */
public interface Display {

    /**
     * @return Image width
     */
    int getWidth();

    /**
     * @return Image height
     */
    int getHeight();

    /**
     * @return number of pixels per inch along the X axis
     */
    float getXDPI();

    /**
     * @return number of pixels per inch along the Y axis
     */
    float getYDPI();
}

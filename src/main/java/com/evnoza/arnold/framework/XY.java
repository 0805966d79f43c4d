package com.evnoza.arnold.framework;

/**
 * <p>A pair of coordinates.</p>
 */
public class XY {
    public float x;
    public float y;
}

package com.evnoza.arnold.framework.math;

/**
 * Overlap tests in the plane.
 */
public class OverlapTester {

    /**
     * A point on an edge counts as inside; either winding of the triangle is accepted.
     */
    public static boolean pointInTriangle(float px, float py,
                                          float x0, float y0,
                                          float x1, float y1,
                                          float x2, float y2) {
        float side0 = (x1 - x0) * (py - y0) - (y1 - y0) * (px - x0);
        float side1 = (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
        float side2 = (x0 - x2) * (py - y2) - (y0 - y2) * (px - x2);
        boolean hasNegative = side0 < 0 || side1 < 0 || side2 < 0;
        boolean hasPositive = side0 > 0 || side1 > 0 || side2 > 0;
        return !(hasNegative && hasPositive);
    }
}

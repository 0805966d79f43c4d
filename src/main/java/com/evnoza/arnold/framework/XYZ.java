package com.evnoza.arnold.framework;

import java.io.Serializable;

/**
 * <p>Three coordinates. Model units keep one, so it is saved with the models.</p>
 */
public class XYZ implements Serializable {
    public static final long serialVersionUID = 1L;

    public float x;
    public float y;
    public float z;
}

/*
 * Mutable box for one float, usable as an output argument.
 */
package com.evnoza.arnold.framework.utils;

public class FloatHolder {
    public float value;

    public FloatHolder(float value) {
        this.value = value;
    }
}

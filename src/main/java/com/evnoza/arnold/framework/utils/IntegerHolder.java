/*
 * Mutable box for one int, usable as an output argument.
 */
package com.evnoza.arnold.framework.utils;

public class IntegerHolder {
    public int value;

    public IntegerHolder(int value) {
        this.value = value;
    }
}

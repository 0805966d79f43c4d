/*
 * Mutable box for one boolean, usable as an output argument.
 */
package com.evnoza.arnold.framework.utils;

public class BooleanHolder {
    public boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}

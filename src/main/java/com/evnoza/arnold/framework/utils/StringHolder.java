/*
 * Mutable box for one String, usable as an output argument.
 */
package com.evnoza.arnold.framework.utils;

public class StringHolder {
    public String value;

    public StringHolder(String value) {
        this.value = value;
    }
}

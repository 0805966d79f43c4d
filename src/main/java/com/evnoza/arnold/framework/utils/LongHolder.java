/*
 * Mutable box for one long, usable as an output argument.
 */
package com.evnoza.arnold.framework.utils;

public class LongHolder {
    public long value;

    public LongHolder(long value) {
        this.value = value;
    }
}

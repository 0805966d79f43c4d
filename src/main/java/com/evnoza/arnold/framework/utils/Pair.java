package com.evnoza.arnold.framework.utils;

/**
 * Two values held together; both may be reassigned.
 */
public class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}

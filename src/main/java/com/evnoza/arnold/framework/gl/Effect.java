package com.evnoza.arnold.framework.gl;

/**
 * Procedural texture effects. The shader receives the ordinal, so the order matters.
 */
public enum Effect {
    NOISE
}

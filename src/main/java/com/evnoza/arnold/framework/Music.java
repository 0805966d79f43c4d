package com.evnoza.arnold.framework;

/**
 * <p>A streamed piece of music.</p>
 */
public interface Music {
}

package com.evnoza.arnold.framework;

/**
 * <p>A typeface for text drawn on paintings.</p>
 */
public interface Font {
}

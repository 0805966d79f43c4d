package com.evnoza.arnold.framework.gl.model;

/**
 * Declares one hook, skipRawData, for skipping a unit's raw data.
 */
public interface Skippable {
    void skipRawData();
}

package com.evnoza.arnold.framework;

/**
 * <p>Interface to read the acceleration along the three axes.</p>
 */
public interface Accelerometer {

    float getX();

    float getY();

    float getZ();

    void start();

    void stop();
}

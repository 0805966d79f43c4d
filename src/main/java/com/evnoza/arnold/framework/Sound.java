package com.evnoza.arnold.framework;

/**
 * <p>A short sound, loaded whole.</p>
 */
public interface Sound {

    void play(float volume);

    void stop();

    void dispose();
}

package com.evnoza.arnold.framework;

/**
 * <p>One screen of a game. The host calls start, then resume, then update and present each
 * frame; pause, stop and dispose wind it down.</p>
 */
public abstract class Screen {

    public abstract void start();

    public abstract void resume();

    public abstract void update(float deltaTime);

    public abstract void present(float deltaTime);

    public abstract void pause();

    public abstract void stop();

    public abstract void dispose();
}

package com.evnoza.arnold.framework;

/**
 * Same contract as BlindGameFragment, except that the display getter is named getGameDisplay.
 */
public interface BlindGame {

    /**
     * @return The accelerometer adapter.
     */
    Accelerometer getAccelerometer();

    Screen getCurrentScreen();

    /**
     * @return An instance of Display which describes the dimensions and resolution of the used screen.
     */
    Display getGameDisplay();

    GameApp getGameApp();

    Keyboard getKeyboard();

    Screen getStartScreen();

    Touchscreen getTouchscreen();

    void setScreen(Screen screen);
}

package com.evnoza.arnold.framework;

/**
 * Mirrors BlindGame; only the display getter's name differs, getDisplay here.
 */
public interface BlindGameFragment {

    /**
     * @return The accelerometer adapter.
     */
    Accelerometer getAccelerometer();

    Screen getCurrentScreen();

    /**
     * @return An instance of Display which describes the dimensions and resolution of the used screen.
     */
    Display getDisplay();

    /**
     * @return The application as an instance of the class GameApp.
     */
    GameApp getGameApp();

    Keyboard getKeyboard();

    Screen getStartScreen();

    Touchscreen getTouchscreen();

    void setScreen(Screen screen);
}

package com.evnoza.arnold.framework;

import java.util.List;

/**
 * <p>Interface to access key events and key states.</p>
 */
public interface Keyboard {

    /**
     * @return Key events collected since the previous call.
     */
    List<KeyEvent> getKeyEvents();

    boolean isKeyPressed(int keyCode);

    /**
     * <p>A key info. Type 0 is a key down, 1 a key up.</p>
     */
    class KeyEvent {
        public int type;
        public int keyCode;
        public char keyChar;
    }
}

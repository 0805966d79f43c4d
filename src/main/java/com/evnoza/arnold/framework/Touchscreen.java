package com.evnoza.arnold.framework;

import java.util.List;

/**
 * <p>Interface to access touch events and coordinates.</p>
 */
public interface Touchscreen {

    List<TouchEvent> getTouchEvents();

    /**
     * @param pointer A touch pointer identifier
     * @return X coordinate of the pointer
     */
    float getTouchX(int pointer);

    /**
     * @param pointer A touch pointer identifier
     * @return Y coordinate of the pointer
     */
    float getTouchY(int pointer);

    /**
     * @param pointer A touch pointer identifier
     * @return Touch state (flag) of the pointer
     */
    boolean isTouched(int pointer);

    /**
     * <p>A touch info.</p>
     * <p>Type: touch action, pointerId: finger identifier, x, y: its coordinates.</p>
     */
    class TouchEvent {

        public int pointerId;
        public float x, y;
        public Type type;

        /**
         * <p>Copies the data of another event into this one.</p>
         */
        public void copy(TouchEvent event) {
            type = event.type;
            pointerId = event.pointerId;
            x = event.x;
            y = event.y;
        }

        /**
         * <p>Enumeration of all possible kinds of updates of a touch state.</p>
         */
        public enum Type {
            DOWN, UP, DRAGGED
        }
    }
}

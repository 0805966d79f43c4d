package com.callania.metronomewifi.utils;

import com.evnoza.arnold.framework.Touchscreen;

/**
 * Помощник работы с сенсорным экраном.
 */
public final class TouchscreenUtils {

    /**
     * Число опрашиваемых идентификаторов касаний (столько отслеживает обработчик касаний
     * фреймворка).
     */
    public static final int POINTERS_COUNT = 64;

    private TouchscreenUtils() {
    }

    /**
     * Проверить, касается ли экрана хотя бы один палец.
     *
     * @param touchscreen сенсорный экран.
     * @return {@code true}, если нажат хотя бы один указатель.
     */
    public static boolean isTouched(final Touchscreen touchscreen) {
        for (int pointer = 0; pointer < POINTERS_COUNT; pointer++) {
            if (touchscreen.isTouched(pointer)) {
                return true;
            }
        }
        return false;
    }
}

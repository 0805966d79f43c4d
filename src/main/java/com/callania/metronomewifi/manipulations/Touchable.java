package com.callania.metronomewifi.manipulations;

import com.evnoza.arnold.framework.Display;
import com.evnoza.arnold.framework.Touchscreen;

/**
 * Способен обрабатывать поток событий, поставляемых членом пакета com.evnoza.arnold.framework .
 */
public interface Touchable
{

    /**
     * Проверить, есть ли удерживаемые касания.
     *
     * @return true, если есть хотя бы одно касание
     */
    boolean charged();

    /**
     * Полный сброс.
     */
    void reset();

    /**
     * Коснуться события.
     *
     * @param touchEvent    событие касания
     * @param displayWidth  ширина вида
     * @param displayHeight высота вида
     * @param display       дисплей
     * @return Значение true, если касание событие "использовано",
     *         значение false в противном случае.
     */
    boolean touch(Touchscreen.TouchEvent touchEvent,
                  float displayWidth, float displayHeight,
                  Display display);

}

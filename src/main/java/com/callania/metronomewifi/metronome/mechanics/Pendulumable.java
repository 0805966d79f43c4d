package com.callania.metronomewifi.metronome.mechanics;

/**
 * Интерфейс состояний маятника метронома.
 */
public interface Pendulumable
{
    /**
     * Настраивает механику маятника на свою специфику и устанавливает в нём зависимое состояние.
     */
    void setup();

    /**
     * Останавливает маятник.
     */
    void dispose();

    /**
     * Обновляет состояние маятника.
     *
     * @param delta время в секундах, истекшее с момента предыдущего обновления.
     */
    void update(float delta);

    /**
     * @return текущее состояние маятника.
     */
    State getState();

    /**
     * Переводит маятник в состояние {@link State#HOOKED HOOKED}.
     */
    void hook();

    /**
     * Переводит маятник в состояние {@link State#FLYING FLYING}.
     */
    void unhook();

    /**
     * Состояния маятника.
     */
    enum State
    {
        /**
         * Маятник в покое.
         */
        QUITE,
        /**
         * Маятник зацеплен.
         */
        HOOKED,
        /**
         * Маятник отцеплен.
         */
        FLYING,
        /**
         * Synchronized swaying of the pendulum and the metronome sound.
         */
        WORKING
    }
}

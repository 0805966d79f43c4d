package com.callania.metronomewifi.metronome.mechanics;

/**
 * Интерфейс обратного вызова.
 */
public interface Callback {
    /**
     * Обработчик звучания колокола.
     */
    void bell();

    /**
     * Обработчик звучания метронома.
     */
    void tick();

    /**
     * Обработчик запуска метрономинга.
     *
     * @param halfPeriodNanos     полупериод качений тела в наносекундах.
     * @param periodNanos         период качений тела в наносекундах.
     * @param accent              люфт в терминах метрономных ударов.
     * @param beats               количество ударов до колокола.
     * @param tickNanosListener   слушатель, вызываемый перед звучанием метронома.
     */
    void startMetronoming(long halfPeriodNanos,
                          long periodNanos,
                          int accent,
                          int beats,
                          BeforeMetronomeSoundListener tickNanosListener);

    /**
     * Обработчик остановки метрономинга.
     */
    void stopMetronoming();
}

package com.callania.metronomewifi.metronome.mechanics;

/**
 * Слушатель, используемый при запуске метрономинга.
 */
public interface BeforeMetronomeSoundListener {
    /**
     * Обработчик до звучания очередного метронома.
     */
    void beforeMetronomeSound();
}

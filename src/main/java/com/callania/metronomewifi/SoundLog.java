package com.callania.metronomewifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Журнал воспроизведения звуков: хранит тип звука, время и громкость каждого события.
 */
public class SoundLog {

    /**
     * Список событий.
     */
    public final List<SoundEvent> events = new ArrayList<SoundEvent>(100);

    /**
     * Краткое описание параметров события издания звука.
     */
    public static class SoundEvent {

        /**
         * Перечисление типов звука.
         */
        public enum SoundType {
            /**
             * SILENCE sits beside the audible types, so a silent slot can be logged with the same
             * event shape.
             */
            TICK, BELL, PURE_BELL, SILENCE,
        }

        /**
         * Тип звука.
         */
        public final SoundType type;

        /**
         * Время события, нс.
         */
        public final long timeNanos;

        /**
         * Громкость.
         */
        public final float volume;

        /**
         * Создаёт новое событие.
         *
         * @param type       тип звука.
         * @param timeNanos  время события, нс.
         * @param volume     громкость.
         */
        public SoundEvent(SoundType type, long timeNanos, float volume) {
            // The fields are final, so an event never changes after it is logged. Time and volume
            // are stored as given, with no range check.
            this.type = type;
            this.timeNanos = timeNanos;
            this.volume = volume;
        }
    }
}

package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Класс настроек редактора.
 * <p>
 * Настройки автоматически сохраняются
 * при изменении.
 *
 */
public class EditorSettings {

    /**
     * Хранилище настроек.
     *
     */
    private final SharedPreferences preferences;

    /**
     * Тип используемого метроном звучания.
     *
     */
    private MetronomeSound metronomeSound;

    /**
     * Обработчик изменения
     * типа используемого метроном звучания.
     *
     */
    private OnMetronomeSoundChangeListener metronomeSoundListener;

    /**
     * Создает настройки редактора.
     *
     * @param context Контекст для взаимодействия с хранилищем настроек.
     */
    public EditorSettings(final Context context) {
        // The file name and the key below must match those used in setMetronomeSound, or the
        // choice is not read back.
        preferences = context.getSharedPreferences(
                "editor_settings",
                Context.MODE_PRIVATE
        );

        // MECHANICAL is the default when nothing has been stored yet.
        String metronomeSoundLabel =
                preferences.getString(
                        "metronome_sound",
                        MetronomeSound.MECHANICAL.toString()
                );
        // The stored text must equal a constant name of MetronomeSound. valueOf throws
        // IllegalArgumentException for any other label, for example after a constant is renamed.
        metronomeSound = MetronomeSound.valueOf(metronomeSoundLabel);
    }

    /**
     * Предоставляет тип используемого метроном звучания.
     *
     * @return Тип используемого метроном звучания.
     */
    public MetronomeSound getMetronomeSound() {
        return metronomeSound;
    }

    /**
     * Сохраняет тип используемого метроном звучания.
     *
     * @param metronomeSound Тип используемого метроном звучания.
     */
    public void setMetronomeSound(MetronomeSound metronomeSound) {
        // The field is set first, so the getter returns the new value at once while apply writes
        // to disk asynchronously. The argument must not be null, because toString is called on it.
        this.metronomeSound = metronomeSound;
        preferences
                .edit()
                .putString(
                        "metronome_sound",
                        metronomeSound.toString())
                .apply();

        // The listener is optional. It is notified after the value is stored, even if the value
        // did not change.
        if (metronomeSoundListener != null) {
            metronomeSoundListener.onMetronomeSoundChange(metronomeSound);
        }
    }

    /**
     * Устанавливает обработчик изменения
     * типа используемого метроном звучания.
     *
     * @param listener Обработчик, реагирующий на изменение типа.
     */
    public void setMetronomeSoundListener(
            final OnMetronomeSoundChangeListener listener) {

        // Only one listener is kept. A new one replaces the old, and null turns notification off.
        this.metronomeSoundListener = listener;
    }

    /**
     * Интерфейс обработчика
     * изменения настройки.
     *
     */
    public interface OnMetronomeSoundChangeListener {

        /**
         * Вызывается при изменении типа
         * используемого метроном звучания.
         *
         * @param metronomeSound Новый тип используемого метроном звучания.
         */
        void onMetronomeSoundChange(MetronomeSound metronomeSound);
    }
}

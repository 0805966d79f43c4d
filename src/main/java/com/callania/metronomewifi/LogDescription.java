package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Класс настроек лога.
 *
 */
public class LogDescription {

    /**
     * Хранилище настроек лога.
     */
    private final SharedPreferences preferences;

    /**
     * Режим обновления лога
     * в процессе воспроизведения.
     */
    private boolean updateLog;

    /**
     * Создает настройки лога.
     *
     * @param context Контекст для взаимодействия
     *                с хранилищем настроек лога.
     */
    public LogDescription(final Context context) {
        // This file is separate from the editor settings, so the two kinds of setting never share
        // keys.
        preferences = context
                .getSharedPreferences(
                        "log_description_preferences",
                        Context.MODE_PRIVATE);

        // The default of true means live log updates are shown during playback until the user
        // turns them off.
        updateLog = preferences.getBoolean(
                "update_log",
                true);
    }

    /**
     * Режим обновления лога
     * в процессе воспроизведения.
     *
     * @return Признак того,
     * что в процессе воспроизведения
     * в активности лога показываются
     * обновляющиеся данные.
     */
    public boolean isUpdateLog() {
        return updateLog;
    }

    /**
     * Сохраняет режим обновления лога
     * в процессе воспроизведения.
     *
     * @param updateLog Признак того,
     *                  что в процессе воспроизведения
     *                  в активности лога показываются
     *                  обновляющиеся данные.
     */
    public void setUpdateLog(final boolean updateLog) {
        // The field is updated before the asynchronous apply, so isUpdateLog reflects the change
        // immediately.
        this.updateLog = updateLog;
        preferences
                .edit()
                .putBoolean("update_log", updateLog)
                .apply();
    }
}

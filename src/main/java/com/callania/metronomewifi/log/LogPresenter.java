package com.callania.metronomewifi.log;

/**
 * В состоянии выступить с отчётом.
 */
public interface LogPresenter
{

    /**
     * Установить слушателя изменений вывода
     * (то есть, известить о своём новом присутствии).
     *
     * <p>При этом будет произведён немедленный вызов метода
     * {@link LogListener#onLog(String) onLog()} для передачи текущей версии
     * данных {@link ILogger#log(String) вывода}.</p>
     *
     * @param listener слушатель
     * @see #skipLogListener
     */
    void setLogListener(LogListener listener);

    /**
     * В отсутствие слушателя изменений вывода,
     * прекратить обновлять его информацией о новых и текущих значениях.
     *
     * @param listener слушатель
     * @see #setLogListener
     */
    void skipLogListener(LogListener listener);


    /**
     * Слушатель изменений вывода.
     */
    interface LogListener
    {

        /**
         * Обработать одну <b>новую</b> строку вывода.
         *
         * @param text <b>новая</b> строка вывода
         * @see #onLogRefresh
         */
        void onLog(String text);

        /**
         * Обновить <b>текущий</b> вывод.
         *
         * @param text <b>текущий</b> вывод
         * @see #onLog
         */
        void onLogRefresh(String text);

    }

}

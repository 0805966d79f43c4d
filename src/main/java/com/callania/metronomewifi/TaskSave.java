package com.callania.metronomewifi;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.callania.metronomewifi.utils.DialogUtils;

/**
 * Сохраняет сущность в фоновом режиме. По завершении, извещает экземпляр
 * {@link com.callania.metronomewifi.TaskSave.OnFinishListener}, если он задан, результатом
 * {@code boolean} - сохранилось ли.
 */
public class TaskSave extends AsyncTask<String, Void, Boolean> {

    /**
     * Сущность, которая способна/не способна сохраниться.
     */
    public interface Saveable {

        /**
         * Сохраняется.
         *
         * @param savingName путь сохранения или его суть.
         * @return сохранилось ли.
         */
        boolean save(String savingName);
    }

    /**
     * Приёмник завершения сохранения.
     */
    public interface OnFinishListener {

        /**
         * Обрабатывает в UI-потоке результат фонового сохранения.
         *
         * @param result сохранилось ли.
         */
        void onFinish(boolean result);
    }

    /**
     * Контекст.
     */
    public final Context context;

    /**
     * Сохраняемая сущность.
     */
    public final Saveable saveable;

    /**
     * Приёмник завершения сохранения.
     */
    public final OnFinishListener listener;

    /**
     * Индикация процесса сохранения.
     */
    public Dialog dialog;

    public TaskSave(Context context, Saveable saveable, OnFinishListener listener) {
        this.context = context;
        this.saveable = saveable;
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is built on the UI thread before saving starts. It cannot be cancelled and
        // its cancel button is hidden, so it stays until saving ends.
        dialog = DialogUtils.createDialog(context, R.layout.dialog_progress);
        dialog.setTitle(R.string.dialog_title_saving);
        dialog.findViewById(R.id.dialog_button_cancel).setVisibility(View.GONE);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public Boolean doInBackground(String... params) {
        // Only the first argument is the saving name; execute needs at least one.
        return saveable.save(params[0]);
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            // A null result counts as a failed save.
            final boolean res = (result != null) ?
                    result :
                    false;
            listener.onFinish(res);
        }
        // The listener runs before the dialog is dismissed.
        dialog.dismiss();
    }
}

package com.callania.metronomewifi;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.callania.metronomewifi.utils.DialogUtils;

/**
 * Открывает сущность в фоновом режиме. По завершении, извещает экземпляр
 * {@link com.callania.metronomewifi.TaskOpen.OnFinishListener}, если он задан, результатом
 * {@code boolean} - открылось ли.
 */
public class TaskOpen extends AsyncTask<String, Void, Boolean> {

    /**
     * Сущность, которая способна/не способна открыться.
     */
    public interface Openable {

        /**
         * Открывает.
         *
         * @param openingName путь к открываемому или его суть.
         * @return открылось ли.
         */
        boolean open(String openingName);
    }

    /**
     * Приёмник завершения открывания.
     */
    public interface OnFinishListener {

        /**
         * Обрабатывает в UI-потоке результат фонового открывания.
         *
         * @param result открылось ли.
         */
        void onFinish(boolean result);
    }

    /**
     * Контекст.
     */
    public final Context context;

    /**
     * Открываемая сущность.
     */
    public final Openable openable;

    /**
     * Приёмник завершения открывания.
     */
    public final OnFinishListener listener;

    /**
     * Индикация процесса открывания.
     */
    public Dialog dialog;

    public TaskOpen(Context context, Openable openable, OnFinishListener listener) {
        this.context = context;
        this.openable = openable;
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is created on the UI thread before the background work starts. With the
        // cancel button hidden and the dialog not cancelable, the user cannot close it while
        // opening runs.
        dialog = DialogUtils.createDialog(context, R.layout.dialog_progress);
        dialog.setTitle(R.string.dialog_title_opening);
        dialog.findViewById(R.id.dialog_button_cancel).setVisibility(View.GONE);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public Boolean doInBackground(String... params) {
        // Only the first argument is used, so execute must get at least one name.
        return openable.open(params[0]);
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            // A null result is treated as a failed open.
            final boolean res = (result != null) ?
                    result :
                    false;
            listener.onFinish(res);
        }
        // The dialog is dismissed after the listener, so the listener runs while it is still
        // showing.
        dialog.dismiss();
    }
}

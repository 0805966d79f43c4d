package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Фрагмент «Спасибо», завершающий настройку приложения.
 */
public class ThanksFragment extends Fragment {

    /**
     * Уведомляет Screener о завершении настройки приложения.
     */
    public final void notifySetupFinished() {
        final Activity activity = getActivity();
        // getActivity returns null once the fragment is detached; the notification is then
        // skipped.
        if (activity != null) {
            App.getInstance(activity).getScreener().setupFinished();
        }
    }

    /**
     * Создаёт представление фрагмента.
     *
     * @param inflater           служит для подключения ресурса лейаута.
     * @param container          контейнер представлений.
     * @param savedInstanceState сохранённое состояние.
     * @return возвращаемое представление.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thanks, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so setupFinished may be called more than once.
        notifySetupFinished();
    }
}

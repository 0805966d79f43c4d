/*
 * Inflates the error layout and, on every resume, tells the app's screener that setup has
 * finished.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Фрагмент, оповещающий об ошибке.
 *
 */
public class FailFragment extends Fragment {

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the fragment manager; attaching it here as
        // well would add it to the container twice.
        return inflater.inflate(
                R.layout.fragment_fail,
                container,
                false
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Завершается предварительная инициализация.
        finishSetup();
    }

    /**
     * Завершает предварительную инициализацию.
     */
    private void finishSetup() {
        final Activity activity = getActivity();
        // A detached fragment has no activity, so nothing is reported then.
        if (activity != null) {
            final App app = App.getInstance(activity);
            app.getScreener().setupFinished();
        }
    }
}

package com.callania.metronomewifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.callania.metronomewifi.Preparatory.State;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.Controller;

/**
 * Сплэш-экран.
 * <p>
 * Первый экран при запуске приложения.
 * </p>
 */
public class SplashActivity extends Activity implements DJ.CalibrationCallback {

    /**
     * Режим отображения экрана.
     */
    public enum ScreenMode {
        /**
         * UNDEFINED is the mode before the first state arrives and after a pause. Because it
         * differs from any real mode, the next update always redraws.
         */
        STD_WAIT,
        CALIBRATION,
        UNDEFINED,
    }

    /**
     * Асинхронная задача подготовки приложения.
     */
    public static class LoadTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Сплэш-экран.
         */
        @SuppressLint("StaticFieldLeak")
        public SplashActivity activity = null;

        /**
         * Замок доступа к сплэш-экрану.
         */
        public final Lock lock = new ReentrantLock();

        @Override
        public Boolean doInBackground(Void... params) {
            // If preparation is already READY, the task returns true at once and publishes no
            // progress, so onPostExecute goes straight to the main screen.
            if (isReady()) {
                return true;
            }
            // The task polls every 200 ms. Each pass calls currentState, which advances
            // preparation by one step, so the speed of preparation depends on this loop.
            while (!isCancelled()) {
                final Preparatory.State state = currentState();
                if (state == State.READY) {
                    return true;
                }
                // Only the ordinal crosses threads. onProgressUpdate maps it back through STATES,
                // which is State.values(), so the two always agree. UNDEFINED is published too
                // while detached.
                publishProgress(state.ordinal());
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before returning. cancel(true) ends the sleep
                    // this way and yields false.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        }

        /**
         * Связывает с сплэш-экраном.
         *
         * @param activity сплэш-экран.
         */
        public void attach(SplashActivity activity) {
            // The lock guards activity. The UI thread sets it here, and the background thread
            // reads it in isReady and currentState.
            lock.lock();
            try {
                this.activity = activity;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Отсоединяет от сплэш-экрана.
         */
        public void detach() {
            lock.lock();
            try {
                this.activity = null;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Проверяет готовность к игре.
         *
         * @return готово ли приложение к игре.
         */
        public final boolean isReady() {
            lock.lock();
            try {
                if (activity == null) {
                    return false;
                }
                // The application is looked up through the attached activity, so with no activity
                // attached the task reports not ready.
                final Preparatory preparatory =
                        App.getInstance(activity).getPreparatory();
                if (preparatory == null) {
                    return false;
                }
                return preparatory.getState() == State.READY;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            lock.lock();
            try {
                if (activity != null) {
                    // values[0] is the ordinal published by doInBackground. Updates that arrive
                    // after detach find no activity and are ignored.
                    dispatchState(activity, STATES[values[0]]);
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A false result, from cancellation or an interrupt, leaves the screen as it is. A
            // cancelled AsyncTask gets onCancelled instead of this call.
            if (result) {
                lock.lock();
                try {
                    if (activity != null) {
                        proceedToMain(activity);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Подготавливает очередное состояние игрового приложения, возвращает новое состояние
         * подготовки.
         *
         * @return текущее состояние подготовки игрового приложения.
         */
        public final State currentState() {
            // The lock is held through advance. A detach from onPause therefore waits for the
            // current preparation step to finish.
            lock.lock();
            try {
                if (activity == null) {
                    return State.UNDEFINED;
                }
                final Preparatory preparatory = App.getInstance(activity).getPreparatory();
                if (preparatory != null) {
                    // Preparation moves one step and the state after that step is returned.
                    preparatory.advance(activity);
                    return preparatory.getState();
                } else {
                    return State.UNDEFINED;
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Все состояния подготовки приложения.
     */
    public static final State[] STATES = State.values();

    /**
     * Виджет «Загрузка».
     */
    public View loadingView;

    /**
     * Виджет «Калибровка».
     */
    public View calibrationView;

    /**
     * Виджет индикации хода процесса калибровки.
     */
    public ProgressBar progressBar;

    /**
     * Асинхронная задача подготовки приложения.
     */
    public volatile LoadTask loadTask;

    /**
     * Текущий режим отображения экрана.
     */
    public ScreenMode screenMode;

    @Override
    public void onCalibrationStarted(int calibrationCyclesCount) {
        // Не требуется
    }

    @Override
    public void onCalibrationProgress(int stepNumber) {
        // The bar is set one above the reported value, so a report of 4 shows 5. The maximum stays
        // as set by updateCalibrationProgress.
        progressBar.setProgress(stepNumber + 1);
    }

    @Override
    public void onCalibrationFinished(boolean failed) {
        // Не требуется
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on while preparation and calibration run.
        setKeepScreenOn(true);
        setContentView(R.layout.activity_splash);
        findViews();
        // The Cleaner service is started on every creation of this screen.
        startService(new Intent(getBaseContext(), Cleaner.class));
        // progressBar is assigned in findViews, so this call must stay after it.
        setupProgressBar();
        // The secondary controller is prepared and started on every creation, not on every resume.
        initDevice();
        // The mode starts as UNDEFINED so the first real state always shows a screen.
        screenMode = ScreenMode.UNDEFINED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing cancels the task and resets preparation unless it is READY, so a resume starts
        // preparation again from the start.
        stopLoading();
        // Resetting the mode makes the next state redraw. That re-registers the calibration
        // listener, which stopLoading removed.
        screenMode = ScreenMode.UNDEFINED;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume decides whether to open the main screen or restart the task.
        routeByState();
    }

    /**
     * Выполняет диспатчинг состояния.
     *
     * @param activity сплэш-экран.
     * @param state    состояние.
     */
    public static void dispatchState(SplashActivity activity, State state) {
        activity.onStateUpdate(state);
    }

    /**
     * Возвращает массив состояний приложения.
     *
     * @return массив состояний приложения.
     */
    public static State[] getStates() {
        return STATES;
    }

    /**
     * Переходит к основному экрану игры.
     *
     * @param activity сплэш-экран.
     */
    public static void proceedToMain(SplashActivity activity) {
        activity.finishAndOpenMain();
    }

    /**
     * @param state состояние подготовки приложения к игре.
     * @return режим отображения экрана сплэша.
     */
    public final ScreenMode screenModeFor(State state) {
        // READY maps to the calibration mode, so the calibration view stays in place until the
        // main screen opens.
        switch (state) {
            case CALIBRATION:
            case READY:
                return ScreenMode.CALIBRATION;
            case INITIAL:
            case CLEANING:
            case LOADING_ASSETS:
            case WARMING:
                return ScreenMode.STD_WAIT;
            default:
                return ScreenMode.UNDEFINED;
        }
    }

    /**
     * Отображает экран с заданным режимом.
     *
     * @param screenMode режим отображения экрана.
     */
    public final void showScreen(ScreenMode screenMode) {
        switch (screenMode) {
            case STD_WAIT:
                loadingView.setVisibility(View.VISIBLE);
                calibrationView.setVisibility(View.GONE);
                break;
            case CALIBRATION:
                loadingView.setVisibility(View.GONE);
                calibrationView.setVisibility(View.VISIBLE);
                // The bar is filled from the current calibration state before callbacks start, so
                // progress made earlier is shown at once.
                updateCalibrationProgress();
                registerCalibrationListener();
                break;
            case UNDEFINED:
            default:
                // Нет действий
        }
    }

    /**
     * Открывает основной экран приложения.
     */
    public final void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Ищет виджеты.
     */
    public final void findViews() {
        loadingView = findViewById(R.id.container_loading);
        calibrationView = findViewById(R.id.container_calibration);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_calibration);
    }

    /**
     * Переходит к основному экрану, если приложение готово, иначе запускает подготовку.
     */
    public final void routeByState() {
        // An already READY preparation goes straight to the main screen without starting a task.
        if (App.getInstance(this).getPreparatory().getState() == State.READY) {
            finishAndOpenMain();
        } else {
            startLoadTask();
        }
    }

    /**
     * Запускает задачу подготовки приложения.
     *
     * @see LoadTask
     */
    public final void startLoadTask() {
        // Only one task runs at a time. stopLoadTask clears the field, so a later resume can
        // create a new task; an AsyncTask instance can execute only once.
        if (loadTask == null) {
            loadTask = new LoadTask();
            loadTask.attach(this);
            loadTask.execute();
        }
    }

    /**
     * Перерисовывает индикатор хода процесса калибровки в соответствии со значением в контроллере
     * драм-машины.
     */
    public final void updateCalibrationProgress() {
        // The maximum is the total cycle count and the progress is the number of cycles done. For
        // example, 3 of 10 cycles fills 3/10 of the bar.
        final DJ.CalibrationState calibState = App.getInstance(this).getDj().getCalibrationState();
        final int max = calibState.tickCount;
        final int progress = calibState.progress;
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    /**
     * Выполняет инициализацию устройства.
     */
    public final void initDevice() {
        final Controller controller = App.getInstance(this).getSecondaryController();
        controller.prepare();
        controller.start();
    }

    /**
     * Обновляет состояние и переходит к соответствующему режиму отображения экрана.
     *
     * @param state состояние подготовки приложения к игре.
     */
    public final void onStateUpdate(State state) {
        final ScreenMode screenMode = screenModeFor(state);
        // Only a change of mode redraws. Repeated states of the same mode do not register the
        // calibration listener again.
        if (screenMode != this.screenMode) {
            this.screenMode = screenMode;
            showScreen(screenMode);
        }
    }

    /**
     * Выполняет настройку индикатора хода процесса.
     */
    public final void setupProgressBar() {
        final Drawable progressDrawable = getResources().getDrawable(R.drawable.progress_track);
        progressBar.setProgressDrawable(progressDrawable);
        progressBar.setProgress(0);
    }

    /**
     * Связывает экран с драм-машиной для получения информации о калибровке.
     */
    public final void registerCalibrationListener() {
        App.getInstance(this).getDj().setCalibrationCallback(this);
    }

    /**
     * Разрывает связь экрана с драм-машиной.
     */
    public final void unregisterCalibrationListener() {
        App.getInstance(this).getDj().removeCalibrationCallback(this);
    }

    /**
     * Останавливает загрузку и останавливает подготовку приложения к игре.
     */
    public final void stopLoading() {
        stopLoadTask();
        // The task is detached before the listener is removed. Progress updates still queued then
        // find no activity and cannot show the calibration screen and register the listener again.
        unregisterCalibrationListener();
        cancelPreparation();
    }

    /**
     * Останавливает задачу подготовки приложения.
     *
     * @see LoadTask
     */
    public final void stopLoadTask() {
        if (loadTask != null) {
            // Detach comes first, so neither the background thread nor queued updates reach this
            // activity after cancel.
            loadTask.detach();
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Останавливает подготовку приложения к игре.
     */
    public final void cancelPreparation() {
        final Preparatory preparatory = App.getInstance(this).getPreparatory();
        // A READY preparation is kept, so the next routeByState opens the main screen directly.
        if (preparatory.getState() != State.READY) {
            preparatory.resetState();
        }
    }

    /**
     * Завершает текущую активность и выполняет переход к основному экрану.
     * <p>
     * В том числе, показывает тост о неудачной калибровке, если она таковой являлась.
     * </p>
     */
    public final void finishAndOpenMain() {
        // The toast uses this activity as context, so it is shown before finish.
        showCalibrationFailure();
        openMainScreen();
        finish();
    }

    /**
     * Показывает тост о неудачной калибровке, если она таковой являлась.
     */
    public final void showCalibrationFailure() {
        if (isCalibrationFailed()) {
            Toast.makeText(this, R.string.message_calibration_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return признак неудачной калибровки.
     */
    public final boolean isCalibrationFailed() {
        DJ.CalibrationState calibrationState =
                App.getInstance(this).getDj().getCalibrationState();
        // A calibration that has not finished is never reported as failed.
        return calibrationState.finished &&
                calibrationState.failed;
    }

    /**
     * Включает или выключает удержание экрана включённым.
     *
     * @param keepScreenOn признак удержания экрана включённым.
     */
    public final void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}

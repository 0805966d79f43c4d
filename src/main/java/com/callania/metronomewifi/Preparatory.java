package com.callania.metronomewifi;

import android.app.Activity;
import android.content.Context;

import com.callania.metronomewifi.assets.GraphicAssets;
import com.callania.metronomewifi.assets.SoundAssets;
import com.callania.metronomewifi.utils.TabletUtils;

import java.util.concurrent.atomic.AtomicReference;

import unnamed.WiFiDirectController;

/**
 * Initializes the stages of preparation for play mode.
 */
public class Preparatory {

    public final Context context;
    public final AtomicReference<State> state;
    public final WiFiDirectController cleaner;
    public final AtomicReference<Boolean> cleaned;

    public Preparatory(Context context) {
        this.context = context;
        state = new AtomicReference<>(State.INITIAL);
        cleaner = new WiFiDirectController(context);
        cleaned = new AtomicReference<>(false);
    }

    public State getState() {
        return state.get();
    }

    /**
     * Change the state of preparation for play mode.
     * @param activity the activity calling the method.
     */
    public void advance(Activity activity) {
        // Keep advancing while the current stage's action has finished. A stage whose work is
        // already done, such as assets already loaded, is passed in the same call. The loop stops
        // at the first stage that is still running, and at READY or UNDEFINED, which never count
        // as complete.
        State desirableState = state.get();
        //При наличии изменения состояния, выполняем инициализацию этого изменения
        while (isStateComplete(context, desirableState)) {
            desirableState = nextState(desirableState);
            // The state is stored before its action starts, so getState() reports the stage whose
            // work is in progress.
            state.set(desirableState);
            enterState(activity, desirableState);
        }
    }

    /**
     * Reset the state of readiness.
     */
    public void resetState() {
        State currentState = state.get();
        // Only the current stage's action is stopped. Results of earlier stages remain, and
        // because cleaned stays true, CLEANING passes at once on the next advance.
        leaveState(context, currentState);
        state.set(State.INITIAL);
    }

    /**
     * Follow-up state after a specified state.
     * @param state the state.
     * @return follow-up state after a specified state.
     */
    public final State nextState(State state) {
        // The forward chain is INITIAL, CLEANING, LAUNCHING, LOADING_ASSETS, WARMING,
        // CALIBRATION, READY. READY maps to itself.
        State desirableState = State.UNDEFINED;
        switch (state) {
            case INITIAL:
                desirableState = State.CLEANING;
                break;
            case CLEANING:
                desirableState = State.LAUNCHING;
                break;
            case LAUNCHING:
                desirableState = State.LOADING_ASSETS;
                break;
            case LOADING_ASSETS:
                desirableState = State.WARMING;
                break;
            case WARMING:
                desirableState = State.CALIBRATION;
                break;
            case CALIBRATION:
                desirableState = State.READY;
                break;
            case READY:
                desirableState = State.READY;
                break;
            default:
                desirableState = State.UNDEFINED;
                break;
        }
        return desirableState;
    }

    /**
     * Call the initialization of the state.
     * @param activity the activity calling the method.
     * @param state the state to enter.
     */
    public final void enterState(Activity activity, State state) {
        App context = App.getInstance(activity);
        switch (state) {
            case CLEANING:
                // Cleaning is started at most until it has once stopped. The callback may arrive
                // on another thread, which is why the flag is atomic.
                if (!cleaned.get()) {
                    cleaner.start(new WiFiDirectController.StopCallback() {
                        @Override
                        public void onStopped() {
                            cleaned.set(true);
                        }
                    });
                }
                break;
            case LAUNCHING:
                context.start();
                break;
            case LOADING_ASSETS:
                // If the assets are already loaded, no load is requested, and advance moves on in
                // the same loop.
                if (!areAssetsLoaded(context)) {
                    boolean tablet = TabletUtils.isTablet(activity);
                    context.getAssetsManager().ensureAssetsLoading(tablet);
                }
                break;
            case WARMING:
                // Both checks keep a repeated entry from restarting warming that has finished or
                // is still running.
                if (!context.getDj().isWarmed()) {
                    if (!context.getDj().isWarming()) {
                        context.getDj().startWarmup();
                    }
                }
                break;
            case CALIBRATION:
                if (!isCalibrated(context)) {
                    context.getDj().startCalibration();
                }
                break;
            case READY:
                // Do nothing
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Is the action for the specified state completed.
     * @param context the application context.
     * @param state the specified state.
     * @return Is the action for the specified state completed.
     */
    public final boolean isStateComplete(Context context, State state) {
        // The App is looked up from the context argument, not from the field.
        App app = App.getInstance(context);
        boolean stateComplete = false;
        switch (state) {
            case INITIAL:
                stateComplete = true;
                break;
            case CLEANING:
                stateComplete = this.cleaned.get();
                break;
            case LAUNCHING:
                stateComplete = app.isRunning();
                break;
            case LOADING_ASSETS:
                stateComplete = areAssetsLoaded(app);
                break;
            case WARMING:
                stateComplete = isWarmingComplete(app);
                break;
            case CALIBRATION:
                stateComplete = isCalibrated(app);
                break;
            // READY, UNDEFINED and any other value stay false, which ends the loop in advance().
            default:
                // Do nothing. Defaults are already set
                break;
        }
        return stateComplete;
    }

    /**
     * Call the finalization of the state.
     * @param context the application context.
     * @param state the state to exit.
     */
    public final void leaveState(Context context, State state) {
        App app = App.getInstance(context);
        switch (state) {
            case INITIAL:
                // Do nothing
                break;
            case CLEANING:
                // Do nothing
                break;
            case LAUNCHING:
                // Do nothing
                break;
            case LOADING_ASSETS:
                app.getAssetsManager().stopAssetsLoading();
                break;
            case WARMING:
                app.getDj().cancelWarmup();
                break;
            case CALIBRATION:
                app.getDj().skipCalibration();
                break;
            case READY:
                // Do nothing
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Are both sets of assets loaded.
     * @param app the application.
     * @return Are both sets of assets loaded.
     */
    public final boolean areAssetsLoaded(App app) {
        SoundAssets sounds = app.getSoundAssets();
        GraphicAssets graphics = app.getGraphicAssets();
        return (sounds.getState() == SoundAssets.State.READY)
                && (graphics.getState() == GraphicAssets.State.READY);
    }

    /**
     * Is the warming completed.
     * @param app the application.
     * @return Is the warming completed.
     */
    public final boolean isWarmingComplete(App app) {
        boolean warmingComplete;
        // A failed warm-up also counts as complete, so preparation reaches READY without a warmed
        // DJ. resetWarming clears the failure, which means this check has a side effect on the
        // first call that sees the failure.
        if (app.getDj().isWarmed()) {
            warmingComplete = true;
        } else if (app.getDj().isWarmingFailed()) {
            warmingComplete = true;
            app.getDj().resetWarming();
        } else {
            warmingComplete = false;
        }
        return warmingComplete;
    }

    /**
     * Is calibration completed.
     * @param app the application.
     * @return Is calibration completed.
     */
    public final boolean isCalibrated(App app) {
        DJ.CalibrationState cs = app.getDj().getCalibrationState();
        // A skipped calibration counts as not calibrated and runs again on the next entry; a
        // failed one is complete, and the splash reports it on the way to the main screen.
        return cs.finished && !cs.skipped;
    }

    /**
     * Steps of preparation.
     */
    public enum State {
        /**
         * The declaration order is not the stage order; nextState defines the sequence.
         */
        INITIAL, CLEANING, LAUNCHING, LOADING_ASSETS,
        WARMING, CALIBRATION, READY, UNDEFINED
    }
}

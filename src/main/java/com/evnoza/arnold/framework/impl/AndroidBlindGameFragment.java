/*
 * Fragment counterpart of the blind game activity, hosting the game inside another activity.
 * onCreateView builds the display, the view, the input devices and the start screen. Lifecycle
 * callbacks go straight to the abstract hooks, without the activity's deferral flags. The
 * accelerometer is created in onStart, on first need, with the attached activity as its context.
 */
package com.evnoza.arnold.framework.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnoza.arnold.framework.Accelerometer;
import com.evnoza.arnold.framework.BlindGameFragment;
import com.evnoza.arnold.framework.Display;
import com.evnoza.arnold.framework.GameApp;
import com.evnoza.arnold.framework.Keyboard;
import com.evnoza.arnold.framework.Presettings;
import com.evnoza.arnold.framework.Screen;
import com.evnoza.arnold.framework.Touchscreen;

public abstract class AndroidBlindGameFragment extends Fragment implements BlindGameFragment {
    public Screen screen;
    public Keyboard keyboard;
    public Touchscreen touchscreen;
    public Accelerometer accelerometer;
    public Display display;

    @Override
    public Accelerometer getAccelerometer() {
        return accelerometer;
    }

    @Override
    public Screen getCurrentScreen() {
        return screen;
    }

    @Override
    public Display getDisplay() {
        return display;
    }

    @Override
    public GameApp getGameApp() {
        Activity parentActivity = getActivity();
        // Returns null when the fragment is detached. The callers in this class dereference the
        // result, so they depend on the fragment being attached.
        return (parentActivity == null)
                ? null : (GameApp) parentActivity.getApplicationContext();
    }

    @Override
    public Keyboard getKeyboard() {
        return keyboard;
    }

    @Override
    public Touchscreen getTouchscreen() {
        return touchscreen;
    }

    public abstract View createView(float viewWidth, float viewHeight);

    public abstract void destroying();

    @Override
    public void onDestroy() {
        destroying();
        super.onDestroy();
    }

    public abstract void pausing();

    @Override
    public void onPause() {
        pausing();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resuming();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            android.view.Display viewDisplay = parentActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            viewDisplay.getMetrics(displayMetrics);

            int displayWidthPxls = displayMetrics.widthPixels;
            int displayHeightPxls = displayMetrics.heightPixels;

            float dpiX = displayMetrics.xdpi;
            float dpiY = displayMetrics.ydpi;
            display = new AndroidDisplay(displayWidthPxls, displayHeightPxls, dpiX, dpiY);
        } else {
            // Without an activity the display reports zero size, so the view size below can come
            // only from the container.
            display = new AndroidDisplay(0, 0, 0, 0);
        }

        // The container's current size is used when there is one. It reads zero if the container
        // is not laid out yet, and the scale calculation then falls back to the display size.
        int viewWidth = container != null ? container.getWidth() : display.getWidth();
        int viewHeight = container != null ? container.getHeight() : display.getHeight();
        float scaleX = 1;
        float scaleY = 1;

        View view = createView(viewWidth, viewHeight);

        Presettings presettings = getGameApp().getPresettings();

        if (presettings.getUseKeyboard()) {
            keyboard = new AndroidKeyboard(view);
        }

        if (presettings.getUseTouchscreen()) {
            // Here only the touch scale depends on the simulated dimensions; the view keeps the
            // real size. Example: landscape, wide side 800, narrow side 480 and a 1600x960
            // container give scaleX = 800/1600 = 0.5 and scaleY = 480/960 = 0.5.
            if (presettings.getSimulatePredefinedDimensions()) {
                boolean simulateLandscape = getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;

                float wideSide = presettings.getScreenWideSidePredefinedSize();
                float narrowSide = presettings.getScreenNarrowSidePredefinedSize();

                scaleX = (simulateLandscape ? wideSide : narrowSide)
                        / (viewWidth > 0 ? viewWidth : display.getWidth());
                scaleY = (simulateLandscape ? narrowSide : wideSide)
                        / (viewHeight > 0 ? viewHeight : display.getHeight());
            }
            touchscreen = new AndroidTouchscreen(view, scaleX, scaleY);
        }

        screen = getStartScreen();

        return view;
    }

    public abstract void resuming();

    @Override
    public void onStart() {
        super.onStart();
        if (getGameApp().getPresettings().getUseAccelerometer()) {
            // The sensor object is kept across stop and restart, so each later onStart reuses the
            // same listener.
            if (accelerometer == null)
                accelerometer = new AndroidAccelerometer(getActivity());
            accelerometer.start();
        }
        starting();
    }

    public abstract void starting();

    @Override
    public void onStop() {
        // stopping runs before the accelerometer stops, mirroring onStart, which starts the sensor
        // before calling starting.
        stopping();
        if (getGameApp().getPresettings().getUseAccelerometer())
            accelerometer.stop();
        super.onStop();
    }

    public abstract void stopping();

    @Override
    public void setScreen(Screen screen) {
        // Same swap order as the activity: the old screen is fully taken down before the new one
        // starts, resumes and gets a zero-length update.
        if (screen == null) {
            throw new IllegalArgumentException("Screen must not be null!");
        }
        this.screen.pause();
        this.screen.stop();
        this.screen.dispose();

        this.screen = screen;
        this.screen.start();
        this.screen.resume();
        this.screen.update(0);
    }
}

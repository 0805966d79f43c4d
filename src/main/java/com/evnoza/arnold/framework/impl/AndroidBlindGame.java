/*
 * Base activity that hosts a game without its own rendering. Subclasses supply the view through
 * createView and the lifecycle work through the abstract pausing, resuming, starting, stopping and
 * destroying hooks. initGame measures the display, optionally maps it onto predefined dimensions,
 * builds the view and the enabled input devices, and fetches the start screen. stateLock and
 * viewCreated guard the lifecycle callbacks so hooks run only once the view exists; an earlier
 * start or resume is recorded and replayed when window focus arrives.
 */
package com.evnoza.arnold.framework.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evnoza.arnold.framework.Accelerometer;
import com.evnoza.arnold.framework.BlindGame;
import com.evnoza.arnold.framework.Display;
import com.evnoza.arnold.framework.GameApp;
import com.evnoza.arnold.framework.Keyboard;
import com.evnoza.arnold.framework.Presettings;
import com.evnoza.arnold.framework.Screen;
import com.evnoza.arnold.framework.Touchscreen;

public abstract class AndroidBlindGame extends Activity implements BlindGame {
    public Screen screen;
    public Keyboard keyboard;
    public Touchscreen touchscreen;
    public Accelerometer accelerometer;
    public View view;
    public Display display;

    /**
     * Stays false until initGame has run and the content view is set; callbacks read it under
     * stateLock before calling subclass hooks.
     */
    public boolean viewCreated = false;
    public boolean startPending = false;
    public boolean resumePending = false;

    public final Object stateLock = new Object();

    @Override
    public Accelerometer getAccelerometer() {
        return accelerometer;
    }

    @Override
    public Screen getCurrentScreen() {
        return screen;
    }

    @Override
    public Display getGameDisplay() {
        return display;
    }

    @Override
    public GameApp getGameApp() {
        // The cast requires the Application object to implement GameApp; otherwise it throws
        // ClassCastException.
        return (GameApp) getApplicationContext();
    }

    @Override
    public Keyboard getKeyboard() {
        return keyboard;
    }

    @Override
    public Touchscreen getTouchscreen() {
        return touchscreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        synchronized (stateLock) {
            initGame();
            // Set before the view is attached and the pending flags are cleared, so onStart and
            // onResume, which follow onCreate, run their hooks directly instead of deferring them.
            viewCreated = true;
            setContentView(view);
            startPending = false;
            resumePending = false;
        }
    }

    public final void initGame() {
        android.view.Display viewDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        viewDisplay.getMetrics(displayMetrics);

        int displayWidthPxls = displayMetrics.widthPixels;
        int displayHeightPxls = displayMetrics.heightPixels;

        float viewWidth = displayWidthPxls;
        float viewHeight = displayHeightPxls;
        float scaleX = 1;
        float scaleY = 1;

        Presettings presettings = getGameApp().getPresettings();
        // Example: a 1080x1920 portrait display with wide side 800 and narrow side 480 gives a
        // 480x800 view. The scales are scaleX = 480/1080 ≈ 0.444 and scaleY = 800/1920 ≈ 0.417,
        // and they are handed to the touchscreen.
        if (presettings.getSimulatePredefinedDimensions()) {
            boolean simulateLandscape = getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;

            float wideSide = presettings.getScreenWideSidePredefinedSize();
            float narrowSide = presettings.getScreenNarrowSidePredefinedSize();
            viewWidth = simulateLandscape ? wideSide : narrowSide;
            viewHeight = simulateLandscape ? narrowSide : wideSide;

            scaleX = viewWidth / (float) displayWidthPxls;
            scaleY = viewHeight / (float) displayHeightPxls;
        }

        float dpiX = displayMetrics.xdpi;
        float dpiY = displayMetrics.ydpi;
        // The display keeps the physical pixel size and density even when the view is simulated at
        // a different size.
        display = new AndroidDisplay(displayWidthPxls, displayHeightPxls, dpiX, dpiY);

        view = createView(viewWidth, viewHeight);

        if (presettings.getUseKeyboard()) {
            keyboard = new AndroidKeyboard(view);
        }
        if (presettings.getUseTouchscreen()) {
            touchscreen = new AndroidTouchscreen(view, scaleX, scaleY);
        }
        if (presettings.getUseAccelerometer()) {
            accelerometer = new AndroidAccelerometer(getApplicationContext());
        }

        // setScreen and the subclass hooks call methods on this screen directly, so getStartScreen
        // has to return a non-null screen.
        screen = getStartScreen();
    }

    public abstract View createView(float viewWidth, float viewHeight);

    public abstract void destroying();

    @Override
    public void onDestroy() {
        synchronized (stateLock) {
            if (viewCreated) {
                destroying();
            }
        }
        super.onDestroy();
    }

    public abstract void pausing();

    @Override
    public void onPause() {
        synchronized (stateLock) {
            if (viewCreated) {
                pausing();
            }
        }
        super.onPause();
    }

    public abstract void resuming();

    @Override
    public void onResume() {
        // The framework call comes first, then either the hook or a deferred flag.
        super.onResume();
        synchronized (stateLock) {
            if (viewCreated) {
                resuming();
            } else {
                resumePending = true;
            }
        }
    }

    public abstract void starting();

    @Override
    public void onStart() {
        super.onStart();
        synchronized (stateLock) {
            if (viewCreated) {
                // The accelerometer starts before the starting hook, and onStop stops it after the
                // stopping hook, so the hook period is covered by sensor readings.
                if (getGameApp().getPresettings().getUseAccelerometer())
                    accelerometer.start();
                starting();
            } else {
                startPending = true;
            }
        }
    }

    public abstract void stopping();

    @Override
    public void onStop() {
        synchronized (stateLock) {
            if (viewCreated) {
                stopping();
                if (getGameApp().getPresettings().getUseAccelerometer())
                    accelerometer.stop();
            }
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        synchronized (stateLock) {
            // The game is initialized only when no view exists yet and the window gains focus. A
            // pending start is replayed before a pending resume, the same order the lifecycle
            // delivers them.
            if (!viewCreated && hasFocus) {
                initGame();
                viewCreated = true;
                setContentView(view);
                if (startPending) {
                    if (getGameApp().getPresettings().getUseAccelerometer())
                        accelerometer.start();
                    starting();
                    startPending = false;
                }
                if (resumePending) {
                    resuming();
                    resumePending = false;
                }
            }
        }
    }

    @Override
    public void setScreen(Screen screen) {
        if (screen == null) {
            throw new IllegalArgumentException("Screen must not be null!");
        }
        // The old screen is paused, stopped and disposed, the reverse of the new screen's start
        // and resume. update(0) then gives the new screen one zero-length step before the next
        // frame.
        this.screen.pause();
        this.screen.stop();
        this.screen.dispose();

        this.screen = screen;
        this.screen.start();
        this.screen.resume();
        this.screen.update(0);
    }
}

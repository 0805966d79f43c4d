package com.evnoza.arnold.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.callania.metronomewifi.AppStarter;
import com.callania.metronomewifi.MainActivity;
import com.callania.metronomewifi.R;
import com.callania.metronomewifi.donations.ScreenDonations;
import com.evnoza.arnold.framework.impl.AndroidGLGameFragment.GLGameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidGLGameFragmentTest {

    /** Most of its time is the app's start (the splash through assets, warm-up and calibration). */
    @Test
    public void screenFromTheDrawerRunsFramesAndTakesTouches() {
        ActivityController<MainActivity> main = AppStarter.startMain();
        MainActivity activity = main.get();
        int donations = 5; // position in array_screens
        activity.navListView.performItemClick(null, donations, donations);
        AppStarter.idleUntil(() -> glFragment(activity) != null, 5_000, "the donations screen");
        AndroidGLGameFragment fragment = glFragment(activity);
        awaitFrames(fragment);
        assertEquals(GLGameState.RUNNING, fragment.state);

        // A sideways drag below the coins turns the pig.
        ScreenDonations screen = (ScreenDonations) fragment.getCurrentScreen();
        View view = fragment.glSurfaceView;
        float y = view.getHeight() * 0.9f;
        touch(fragment, MotionEvent.ACTION_DOWN, view.getWidth() * 0.1f, y);
        touch(fragment, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y);
        touch(fragment, MotionEvent.ACTION_UP, view.getWidth() * 0.5f, y);
        assertNotEquals(0f, screen.positioner.getTurnAngle(), 1f);

        // Pausing waits for the render thread to pause the screen; resuming draws again.
        main.pause();
        assertEquals(GLGameState.IDLE, fragment.state);
        main.resume();
        awaitFrames(fragment);
    }

    private static AndroidGLGameFragment glFragment(MainActivity activity) {
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        Fragment gl = shown == null || shown.getView() == null ? null
                : shown.getChildFragmentManager().findFragmentById(R.id.content_child_frame);
        return gl instanceof AndroidGLGameFragment
                && ((AndroidGLGameFragment) gl).getCurrentScreen() instanceof ScreenDonations
                ? (AndroidGLGameFragment) gl : null;
    }

    /** Dispatches one event to the GL view and lets the screen's frames take it. */
    private static void touch(AndroidGLGameFragment fragment, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        fragment.glSurfaceView.dispatchTouchEvent(event);
        event.recycle();
        awaitFrames(fragment);
    }

    /** Waits for two more frames; each sets lastFrameTime, then updates and presents the screen. */
    private static void awaitFrames(AndroidGLGameFragment fragment) {
        long[] last = {fragment.lastFrameTime};
        int[] frames = {0};
        AppStarter.idleUntil(() -> {
            if (fragment.lastFrameTime != last[0]) {
                last[0] = fragment.lastFrameTime;
                frames[0]++;
            }
            return frames[0] >= 2;
        }, 5_000, "two frames");
    }
}

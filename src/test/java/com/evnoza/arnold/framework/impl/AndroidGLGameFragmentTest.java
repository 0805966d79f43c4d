/*
 * Opens the donations screen from the drawer in a Robolectric MainActivity and checks that its
 * AndroidGLGameFragment renders frames, turns the pig on a drag, goes IDLE on pause and draws
 * again on resume. glFragment polls the activity's shown fragment for the GL child, and touch
 * sends each event and then waits for frames to process it.
 */
package com.evnoza.arnold.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.callania.metronomewifi.AppStarter;
import com.callania.metronomewifi.MainActivity;
import com.callania.metronomewifi.R;
import com.callania.metronomewifi.Screener;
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
        AppStarter.openScreen(activity, Screener.ScreenName.DONATIONS);
        // The screen appears later, so the test polls until glFragment finds the GL child showing
        // ScreenDonations.
        AppStarter.idleUntil(() -> glFragment(activity) != null, 5_000, "the donations screen");
        AndroidGLGameFragment fragment = glFragment(activity);
        AppStarter.awaitFrames(fragment, 2);
        // Two awaited frames come before the RUNNING check, so the render loop has actually drawn.
        assertEquals(GLGameState.RUNNING, fragment.state);

        // A sideways drag below the coins turns the pig.
        ScreenDonations screen = (ScreenDonations) fragment.getCurrentScreen();
        View view = fragment.glSurfaceView;
        // Nine tenths of the height puts the drag below the coins; it runs from a tenth to half of
        // the width.
        float y = view.getHeight() * 0.9f;
        touch(fragment, MotionEvent.ACTION_DOWN, view.getWidth() * 0.1f, y);
        touch(fragment, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y);
        touch(fragment, MotionEvent.ACTION_UP, view.getWidth() * 0.5f, y);
        // With a delta of 1, the angle must differ from zero by more than one.
        assertNotEquals(0f, screen.positioner.getTurnAngle(), 1f);

        // Pausing waits for the render thread to pause the screen; resuming draws again.
        main.pause();
        // The state is checked right after pause returns, so pause must already have waited for
        // the render thread.
        assertEquals(GLGameState.IDLE, fragment.state);
        main.resume();
        AppStarter.awaitFrames(fragment, 2);
    }

    /**
     * Returns null until the shown fragment has a view and its child frame holds a GL fragment on
     * the donations screen, which makes the method usable as a polling condition.
     */
    private static AndroidGLGameFragment glFragment(MainActivity activity) {
        Fragment shown = AppStarter.screen(activity);
        Fragment gl = shown == null || shown.getView() == null ? null
                : shown.getChildFragmentManager().findFragmentById(R.id.content_child_frame);
        return gl instanceof AndroidGLGameFragment
                && ((AndroidGLGameFragment) gl).getCurrentScreen() instanceof ScreenDonations
                ? (AndroidGLGameFragment) gl : null;
    }

    /** Dispatches one event to the GL view and lets the screen's frames take it. */
    private static void touch(AndroidGLGameFragment fragment, int action, float x, float y) {
        // A zero down time, event time and meta state are enough for the screen, which uses only
        // the action and position.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        fragment.glSurfaceView.dispatchTouchEvent(event);
        // The event is recycled right after dispatch; any frames awaited afterwards must not need
        // the same object.
        event.recycle();
        // Waiting two frames lets the render thread process the event before the next one is sent
        // or the result is checked.
        AppStarter.awaitFrames(fragment, 2);
    }
}

package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.callania.metronomewifi.assets.AssetsManagerTest;
import com.evnoza.arnold.framework.impl.AndroidGLGameFragment.GLGameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MetronomeGLFragmentTest {

    /** Waits for two more frames; each sets lastFrameTime, then updates and presents the screen. */
    private static boolean framesRun(MetronomeGLFragment fragment) throws InterruptedException {
        long last = fragment.lastFrameTime;
        int frames = 0;
        for (int i = 0; i < 400 && frames < 2; i++) {
            // The main looper lays the view out, which gives it its surface.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            if (fragment.lastFrameTime != last) {
                last = fragment.lastFrameTime;
                frames++;
            }
        }
        return frames == 2;
    }

    @Test
    public void runsItsScreenFrameByFrameUntilPaused() throws InterruptedException {
        AssetsManagerTest.loadAssets((App) RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        MetronomeGLFragment fragment = new MetronomeGLFragment();
        controller.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        assertTrue(framesRun(fragment));
        assertEquals(GLGameState.RUNNING, fragment.state);

        controller.pause();
        assertEquals(GLGameState.IDLE, fragment.state);

        controller.resume();
        assertTrue(framesRun(fragment));
        controller.pause().stop().destroy();
    }
}

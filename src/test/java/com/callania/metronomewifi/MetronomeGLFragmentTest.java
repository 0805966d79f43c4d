package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.callania.metronomewifi.assets.AssetsManagerTest;
import com.evnoza.arnold.framework.impl.AndroidGLGameFragment.GLGameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MetronomeGLFragmentTest {

    /** Waits for two more frames; each sets lastFrameTime, then updates and presents the screen. */
    private static void awaitFrames(MetronomeGLFragment fragment) {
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

    @Test
    public void runsItsScreenFrameByFrameUntilPaused() {
        AssetsManagerTest.loadAssets(AppStarter.app());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        MetronomeGLFragment fragment = new MetronomeGLFragment();
        controller.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        awaitFrames(fragment);
        assertEquals(GLGameState.RUNNING, fragment.state);

        controller.pause();
        assertEquals(GLGameState.IDLE, fragment.state);

        controller.resume();
        awaitFrames(fragment);
        controller.pause().stop().destroy();
    }
}

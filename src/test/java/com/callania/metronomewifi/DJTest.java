package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash's warm-up and calibration stages, driven as Preparatory drives them. */
@RunWith(RobolectricTestRunner.class)
public class DJTest {
    private App app;
    private Preparatory preparatory;
    private DJ dj;

    @Before
    public void launch() {
        app = (App) RuntimeEnvironment.getApplication();
        app.start();
        preparatory = app.getPreparatory();
        dj = app.getDj();
    }

    /** Polls the stage as the splash's task does, with the main looper running. */
    private boolean completes(Preparatory.State state, long seconds) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        preparatory.enterState(activity, state);
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (preparatory.isStateComplete(app, state)) {
                return true;
            }
            Thread.sleep(2);
        }
        return false;
    }

    @Test
    public void warmUpCompletes() throws Exception {
        assertTrue(completes(Preparatory.State.WARMING, 5));
        assertTrue(dj.isWarmed());
        assertFalse(dj.isWarming());
    }

    @Test
    public void calibrationMeasuresLatencyFromTheTestTicks() throws Exception {
        assertTrue(completes(Preparatory.State.CALIBRATION, 20));
        DJ.CalibrationState state = dj.getCalibrationState();
        assertEquals(16, state.progress);
        assertEquals(16, dj.soundLog.events.size());
        assertTrue(state.latencyApplied);
        assertTrue(state.latency >= 0 && state.latency < 100_000_000L);
        assertEquals(state.latency, dj.musicCenter.getMechanicalAdjustment1());
    }

    @Test
    public void calibrationFailsWhenTooFewTicksAreLoud() {
        for (int i = 0; i < 16; i++) {
            SoundLog.SoundEvent.SoundType type = i < 4
                    ? SoundLog.SoundEvent.SoundType.TICK : SoundLog.SoundEvent.SoundType.SILENCE;
            dj.soundLog.events.add(new SoundLog.SoundEvent(type, i * 500_000_032L, 1f));
        }
        dj.computeCalibration();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dj.getCalibrationState().failed);
        assertFalse(preparatory.isStateComplete(app, Preparatory.State.CALIBRATION));
        assertFalse(dj.getCalibrationState().latencyApplied);
    }
}

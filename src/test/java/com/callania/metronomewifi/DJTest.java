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

/** The splash's warm-up and calibration stages, driven as Preparatory drives them. */
@RunWith(RobolectricTestRunner.class)
public class DJTest {
    private App app;
    private Preparatory preparatory;
    private DJ dj;

    @Before
    public void launch() {
        app = AppStarter.app();
        app.start();
        preparatory = app.getPreparatory();
        dj = app.getDj();
    }

    /** Enters the stage and polls it as the splash's task does, with the main looper running. */
    private void complete(Preparatory.State state, long millis) {
        preparatory.enterState(Robolectric.buildActivity(Activity.class).get(), state);
        AppStarter.idleUntil(() -> preparatory.isStateComplete(app, state), millis, state.name());
    }

    @Test
    public void warmUpCompletes() {
        complete(Preparatory.State.WARMING, 20_000);
        assertTrue(dj.isWarmed());
        assertFalse(dj.isWarming());
    }

    @Test
    public void calibrationMeasuresLatencyFromTheTestTicks() {
        complete(Preparatory.State.CALIBRATION, 120_000);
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
        assertTrue(preparatory.isStateComplete(app, Preparatory.State.CALIBRATION));
        assertFalse(dj.getCalibrationState().latencyApplied);
    }
}

/*
 * Runs the app's splash under Robolectric and checks the DJ's output-latency calibration. The
 * first test polls the preparatory stages until READY, recording the order in which they appear.
 * It then checks that warm-up came before calibration, that all 16 test ticks were logged, and
 * that the measured latency was applied to the music center. The second test fills the sound log
 * with only 4 ticks among 16 events and expects calibration to fail, without applying any latency.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The splash's warm-up and calibration of the output latency. */
@RunWith(RobolectricTestRunner.class)
public class DJTest {

    /** The splash as the launcher starts it: the 16 test ticks are logged as they play. */
    @Test
    public void splashWarmsUpThenCalibratesTheOutputLatency() {
        App app = AppStarter.app();
        DJ dj = app.getDj();
        // Distinct stages in the order first seen, so the assertion below can compare when each
        // began.
        List<Preparatory.State> stages = new ArrayList<>();
        AppStarter.startLauncher();
        AppStarter.idleUntil(() -> {
            Preparatory.State state = app.getPreparatory().getState();
            // A state is added only when it differs from the last one recorded, so a stage polled
            // many times appears once.
            if (stages.isEmpty() || stages.get(stages.size() - 1) != state) {
                stages.add(state);
            }
            return state == Preparatory.State.READY;
        }, 300_000, "the splash to be ready");

        assertTrue(stages.indexOf(Preparatory.State.WARMING) < stages.indexOf(Preparatory.State.CALIBRATION));
        assertTrue(dj.isWarmed());
        assertFalse(dj.isWarming());
        DJ.CalibrationState state = dj.getCalibrationState();
        assertEquals(16, state.progress);
        assertEquals(16, dj.soundLog.events.size());
        assertTrue(state.latencyApplied);
        assertTrue(state.latency >= 0 && state.latency < 100_000_000L);
        // The applied latency is exactly the music center's first mechanical adjustment.
        assertEquals(state.latency, dj.musicCenter.getMechanicalAdjustment1());
    }

    @Test
    public void calibrationFailsWhenTooFewTicksAreLoud() {
        App app = AppStarter.app();
        DJ dj = app.getDj();
        // Four ticks, then twelve silences, all spaced 500_000_032 ns apart in the log.
        for (int i = 0; i < 16; i++) {
            SoundLog.SoundEvent.SoundType type = i < 4
                    ? SoundLog.SoundEvent.SoundType.TICK : SoundLog.SoundEvent.SoundType.SILENCE;
            dj.soundLog.events.add(new SoundLog.SoundEvent(type, i * 500_000_032L, 1f));
        }
        dj.computeCalibration();
        // Runs whatever is queued on the main looper before the calibration state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dj.getCalibrationState().failed);
        // Even a failed calibration leaves the CALIBRATION stage complete.
        assertTrue(app.getPreparatory().isStateComplete(app, Preparatory.State.CALIBRATION));
        assertFalse(dj.getCalibrationState().latencyApplied);
    }
}

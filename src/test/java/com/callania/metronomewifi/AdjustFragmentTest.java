package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callania.metronomewifi.utils.TimeString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Adjust screen. */
@RunWith(RobolectricTestRunner.class)
public class AdjustFragmentTest {

    /** The calibration's 16 ticks play in real time (some nine seconds of the clock). */
    @Test
    public void recalibrateMeasuresTheOutputLatencyAgain() {
        MainActivity main = AppStarter.startMain().get();
        DJ dj = AppStarter.app().getDj();
        View adjust = AppStarter.openScreen(main, Screener.ScreenName.ADJUST).getView();
        TextView latency = adjust.findViewById(R.id.text_view_audio_latency);
        View recalibrate = adjust.findViewById(R.id.button_recalibrate);
        assertEquals(TimeString.from(main, dj.getCalibrationState().latency), latency.getText().toString());

        long clicked = AppStarter.app().getTimeKeeper().getNanoTime();
        recalibrate.performClick();
        assertFalse(recalibrate.isEnabled());
        AppStarter.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5_000, "the calibration dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ProgressBar progress = dialog.findViewById(R.id.progress_bar_calibration);
        assertTrue(dialog.isShowing());
        assertEquals(16, progress.getMax());
        AppStarter.idleUntil(() -> !dialog.isShowing(), 300_000, "the calibration");

        assertEquals(16, progress.getProgress());
        assertTrue(recalibrate.isEnabled());
        assertEquals(16, dj.soundLog.events.size());
        assertTrue(dj.soundLog.events.get(0).timeMillis > clicked);
        assertTrue(dj.getCalibrationState().latencyApplied);
        assertEquals(TimeString.from(main, dj.getCalibrationState().latency), latency.getText().toString());
    }
}

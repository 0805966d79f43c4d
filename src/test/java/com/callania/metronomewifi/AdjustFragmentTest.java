/*
 * Tests the Adjust screen end to end in one long test. First it recalibrates through the progress
 * dialog and checks the logged ticks and the shown latency. Then it joins a group hosted by an
 * OtherPhone and moves the adjustment with the seek bar and the millisecond buttons, including
 * pushing past both limits. assertAdjustment checks each value in four places: the text, the seek
 * bar, the DJ and the linker. The After method tears the connections down even when the test fails
 * midway.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callania.metronomewifi.utils.TimeString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Adjust screen. */
@RunWith(RobolectricTestRunner.class)
public class AdjustFragmentTest {
    private OtherPhone other;
    private SeekBar seekBar;
    private TextView shown;

    /**
     * The calibration's 16 ticks play in real time (some nine seconds of the clock); the
     * adjustment is the joined group's, so the other phone (OtherPhone) hosts one. Native graphics
     * measure the buttons' words in real fonts.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recalibratesAndMovesTheGroupsAdjustmentWithinItsLimits() {
        MainActivity main = AppStarter.startMain().get();
        App app = AppStarter.app();
        DJ dj = app.getDj();
        View adjust = AppStarter.openScreen(main, Screener.ScreenName.ADJUST).getView();
        TextView latency = adjust.findViewById(R.id.text_view_audio_latency);
        View recalibrate = adjust.findViewById(R.id.button_recalibrate);
        // Before recalibrating, the shown latency matches the calibration state. The adjustment
        // controls stay hidden until a group is joined.
        assertEquals(TimeString.from(main, dj.getCalibrationState().latency), latency.getText().toString());
        assertFalse(adjust.findViewById(R.id.container_adjustment).isShown());

        // Time taken before the click, so the first logged sound can be shown to belong to this
        // calibration.
        long clicked = app.getTimeKeeper().getNanoTime();
        recalibrate.performClick();
        // The button stays disabled while calibration runs; it is enabled again once the dialog
        // closes.
        assertFalse(recalibrate.isEnabled());
        AppStarter.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5_000, "the calibration dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ProgressBar progress = dialog.findViewById(R.id.progress_bar_calibration);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_title_calibration), Screens.shownTitle(dialog));
        // One progress step for each of the 16 ticks.
        assertEquals(16, progress.getMax());
        AppStarter.idleUntil(() -> !dialog.isShowing(), 300_000, "the calibration");
        assertEquals(16, progress.getProgress());
        assertTrue(recalibrate.isEnabled());
        // Exactly one sound log event per calibration tick.
        assertEquals(16, dj.soundLog.events.size());
        assertTrue(dj.soundLog.events.get(0).timeNanos > clicked);
        assertTrue(dj.getCalibrationState().latencyApplied);
        assertEquals(TimeString.from(main, dj.getCalibrationState().latency), latency.getText().toString());

        other = new OtherPhone(main, "Band");
        AppStarter.openScreen(main, Screener.ScreenName.NETWORK);
        main.findViewById(R.id.button_join_to_group).performClick();
        // Waits until the groups list exists and shows the other phone's group, then picks the
        // first row.
        AppStarter.idleUntil(() -> main.findViewById(R.id.list_view_groups) != null
                && ((ListView) main.findViewById(R.id.list_view_groups)).getCount() > 0, 30_000, "the groups");
        ((ListView) main.findViewById(R.id.list_view_groups)).performItemClick(null, 0, 0);
        AppStarter.idle(100);
        main.findViewById(R.id.button_join).performClick();
        // Joining is complete once the client's preparations reach OVER.
        AppStarter.idleUntil(() -> app.getNetworkCommunicator().getPreparations()
                == NetworkCommunicator.ClientPreparations.OVER, 30_000, "the clock synchronisation");
        adjust = AppStarter.openScreen(main, Screener.ScreenName.ADJUST).getView();
        seekBar = adjust.findViewById(R.id.seek_bar_adjustment);
        shown = adjust.findViewById(R.id.text_view_adjustment_ms);
        assertTrue(seekBar.isShown());
        assertEquals("0", shown.getText().toString());

        // Progress is ms + 250, so progress 320 gives +70.
        seek(320);
        assertAdjustment(70);
        int[] buttons = {R.id.button_plus_1_ms, R.id.button_plus_5_ms, R.id.button_plus_10_ms,
                R.id.button_minus_1_ms, R.id.button_minus_5_ms, R.id.button_minus_10_ms};
        // Trace: 70 +1 = 71, +5 = 76, +10 = 86, -1 = 85, -5 = 80, -10 = 70.
        int[] after = {71, 76, 86, 85, 80, 70};
        for (int i = 0; i < buttons.length; i++) {
            // Each on one line at the screen's 320 dp.
            assertEquals(1, ((TextView) adjust.findViewById(buttons[i])).getLineCount());
            adjust.findViewById(buttons[i]).performClick();
            assertAdjustment(after[i]);
        }
        // Progress 500 is +250. Another +10 leaves 250, and likewise -1 at progress 0 (-250) stays
        // at -250.
        seek(500);
        adjust.findViewById(R.id.button_plus_10_ms).performClick();
        assertAdjustment(250);
        seek(0);
        adjust.findViewById(R.id.button_minus_1_ms).performClick();
        assertAdjustment(-250);
    }

    /** Touches the seek bar where the given progress is. */
    private void seek(int progress) {
        // Left padding plus the track width times progress / 500. Example: progress 250 touches
        // the middle of the track.
        float x = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * progress / 500f;
        touch(seekBar, MotionEvent.ACTION_DOWN, x);
        touch(seekBar, MotionEvent.ACTION_UP, x);
    }

    /** Shown, on the seek bar, in the DJ's players and kept for the group's host. */
    private void assertAdjustment(long ms) {
        // A plus sign is added for positive values only; zero shows as "0".
        assertEquals((ms > 0 ? "+" : "") + ms, shown.getText().toString());
        assertEquals(ms + 250, seekBar.getProgress());
        // Milliseconds times 1_000_000 gives nanoseconds.
        assertEquals(ms * 1_000_000, AppStarter.app().getDj().getLatencyAdjustment());
        assertEquals(ms * 1_000_000, AppStarter.app().getLinker().getAdjustment());
    }

    /** Ends the group's connections, so that no socket outlives the test. */
    @After
    public void closeConnections() {
        AppStarter.app().getNetworkCommunicator().dropClient();
        // other is still null if the test failed before reaching the group step.
        if (other != null) {
            other.communicator.stopServer();
        }
        // Lets the closing connections finish on the main looper and background threads.
        AppStarter.idle(200);
    }

    private static void touch(View view, int action, float x) {
        // A single event at x, halfway down the view, with zero times and meta state.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

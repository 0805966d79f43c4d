/*
 * Checks that the latency test turns a sound log into the mean lateness of its heard ticks. A stub
 * player records the start time that startTest hands it. The log's tick times are then built from
 * that start, so each tick sits a known number of milliseconds late.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;

import com.callania.metronomewifi.log.Logger;
import com.callania.metronomewifi.play.Tape;
import com.callania.metronomewifi.time.TimeKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioLatencyTestTest {
    private long start;

    /**
     * The first 3 loud ticks went unheard and a silence is logged between; the others come late
     * by these amounts, and the trimmed mean drops the outliers.
     */
    @Test
    public void latencyIsTheTrimmedMeanOverTheHeardTicks() throws Exception {
        AudioLatencyTest test = new AudioLatencyTest(new AudioLatencyTest.TapePlayer() {
            @Override
            public void startAt(Tape tape, long startTimeNanos) {
                // Kept so that the loop below can place each tick relative to the same start the
                // test measures from.
                start = startTimeNanos;
            }

            @Override
            public void stop() {
            }
        }, new TimeKeeper(), new Logger());
        test.startTest();
        // Lateness of each heard tick in milliseconds. Without 250 and 5, the other eleven sum to
        // 330, a mean of exactly 30.
        long[] lateMillis = {30, 31, 29, 30, 30, 32, 28, 30, 250, 30, 30, 5, 30};
        SoundLog log = new SoundLog();
        for (int i = 0; i < lateMillis.length; i++) {
            // Tick i lands on beat 3 + i, one period of 500_000_032 ns apart, plus its lateness.
            // For i = 0 that is start + 1_500_000_096 + 30_000_000 ns.
            long time = start + (3 + i) * 500_000_032L + lateMillis[i] * 1_000_000L;
            log.events.add(new SoundLog.SoundEvent(SoundLog.SoundEvent.SoundType.TICK, time, 1f));
            // One silence shares the sixth tick's time, so the computation must skip non-tick
            // events.
            if (i == 5) {
                log.events.add(new SoundLog.SoundEvent(SoundLog.SoundEvent.SoundType.SILENCE, time, 1f));
            }
        }
        // 30 ms expressed in nanoseconds.
        assertEquals(30_000_000L, test.computeLatency(log));
    }
}

package com.callania.metronomewifi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callania.metronomewifi.time.TimeKeeper;

import java.util.Random;

import org.junit.Test;

/**
 * The client's clock synchronisation against a host whose clock runs ahead: each ask goes out when
 * the previous answer comes, the host reads its clock somewhere within the round trip, and the
 * round trips jitter.
 */
public class SynchronizerTest {

    /** The client's clock, moved by the test instead of by time. */
    static final class Clock extends TimeKeeper {
        long now = 1_000_000_000L;

        @Override
        public long getNanoTime() {
            return now + offset.get();
        }
    }

    private static final long HOST_AHEAD = 3_000_012_345L;

    private final Clock clock = new Clock();
    private final Random random = new Random(7);

    /** One ask: the host answers with its clock, read at a random point of the round trip. */
    private void ask(Synchronizer synchronizer, long roundTrip) {
        long sent = clock.now;
        clock.now += roundTrip;
        synchronizer.addSample(sent + (long) (random.nextFloat() * roundTrip) + HOST_AHEAD);
    }

    /** Runs one cycle; the first ask of every block is fast, the rest take 2 to 8 ms. */
    private int cycle(Synchronizer synchronizer, int asksInBlock) {
        synchronizer.restart();
        int samples = 0;
        while (!synchronizer.isFinished()) {
            ask(synchronizer, samples % asksInBlock == 0 ? 40_000L : 2_000_000L + random.nextInt(6_000_000));
            samples++;
        }
        return samples;
    }

    private long hostMinusClient() {
        return clock.now + HOST_AHEAD - clock.getNanoTime();
    }

    @Test
    public void setsTheClockToTheHostsWithinTheFastestRoundTrip() {
        Synchronizer synchronizer = new Synchronizer(SynchronizationType.NORMAL, clock, line -> { });

        assertEquals(19 * 15, cycle(synchronizer, 15));
        assertTrue("off by " + hostMinusClient(), Math.abs(hostMinusClient()) < 40_000L);
        // The discrepancy is what the last block still measures with the correction applied.
        assertTrue(Math.abs(synchronizer.getDeltaTime()) < 40_000L);

        // Once finished, answers change nothing until the next cycle, as the client asks for two.
        long synced = clock.getNanoTime();
        ask(synchronizer, 40_000L);
        assertEquals(synced + 40_000L, clock.getNanoTime());
        cycle(synchronizer, 15);
        assertTrue("off by " + hostMinusClient(), Math.abs(hostMinusClient()) < 40_000L);
    }

    /** Phones' clocks count from their own boots, so they may lie days apart. */
    @Test
    public void matchesAHostWhoseClockIsDaysAhead() {
        clock.offset.set(-3 * 86_400_000_000_000L);
        cycle(new Synchronizer(SynchronizationType.NORMAL, clock, line -> { }), 15);
        assertTrue("off by " + hostMinusClient(), Math.abs(hostMinusClient()) < 40_000L);
    }

    @Test
    public void takesAsManyAsksAsItsTypeSays() {
        assertEquals(7 * 10, cycle(new Synchronizer(SynchronizationType.FAST, clock, line -> { }), 10));
        assertEquals(27 * 35, cycle(new Synchronizer(SynchronizationType.UTMOST, clock, line -> { }), 35));
        Synchronizer fast = new Synchronizer(SynchronizationType.FAST, clock, line -> { });
        fast.restart();
        for (int i = 1; i < 70; i++) {
            ask(fast, 1_000_000L);
        }
        assertFalse(fast.isFinished());
    }
}

/*
 * Checks on Robolectric that a Tape with no records reports finished, both when new and after
 * clear, and that clearing resets the tick duration to zero.
 */
package com.callania.metronomewifi.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapeTest {

    /** A tape with no records is finished, whether it never had any or was cleared on index 0. */
    @Test
    public void tapeWithNoRecordsIsFinished() {
        Tape fresh = new Tape();
        assertTrue(fresh.isFinished());
        // Starting a tape that has no records leaves it finished, with NO_NUMBER as its element
        // id.
        fresh.start(Tape.NO_NUMBER);
        assertTrue(fresh.isFinished());
        assertEquals(Tape.NO_NUMBER, fresh.getTickElementId());

        Tape played = new Tape();
        played.addTick(500_000_000L, true, false, Tape.NO_NUMBER);
        played.start(Tape.NO_NUMBER);
        assertFalse(played.isFinished());
        played.clear();
        assertTrue(played.isFinished());
        assertEquals(0L, played.getTickDuration());
    }
}

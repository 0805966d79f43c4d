/*
 * Checks Accenter, which counts beats and rings the bell callback on the first beat of each bar
 * and ticks on the others. It is checked against the bar pattern that Recorder writes on a Tape
 * for the same accent and beat. The callback appends B or t to a shared buffer, so each test reads
 * the sounds as a string; a bar of accent 0 has no bell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.callania.metronomewifi.metronome.mechanics.BeforeMetronomeSoundListener;
import com.callania.metronomewifi.metronome.mechanics.Callback;
import com.callania.metronomewifi.play.Recorder;
import com.callania.metronomewifi.play.Tape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tape (SparseArray) needs Android's classes. */
@RunWith(RobolectricTestRunner.class)
public class AccenterTest {
    private final StringBuilder sounds = new StringBuilder();
    private final Accenter accenter = new Accenter(new Callback() {
        @Override
        public void bell() {
            sounds.append('B');
        }

        @Override
        public void tick() {
            sounds.append('t');
        }

        @Override
        public void startMetronoming(long halfPeriodNanos, long periodNanos, int accent, int beats,
                BeforeMetronomeSoundListener listener) {
        }

        @Override
        public void stopMetronoming() {
        }
    });

    /**
     * Clears the buffer first, so the string holds only these beats.
     */
    private String sound(int beats) {
        sounds.setLength(0);
        for (int i = 0; i < beats; i++) {
            accenter.tick();
        }
        return sounds.toString();
    }

    /** The counter rings where the tape recorded from its accent and beat has its bell. */
    @Test
    public void bellsOnTheFirstBeatOfEachBarInStepWithTheRecordedTape() {
        for (int accent = 0; accent <= 6; accent++) {
            accenter.setAccent(accent);
            // Math.max lets accent 0 still run once, at beat 0.
            for (int beat = 0; beat < Math.max(accent, 1); beat++) {
                accenter.reset();
                sound(beat);
                Tape tape = new Tape();
                new Recorder().record(tape, 1, accenter.getAccent(), accenter.getBeats());
                tape.start(-1);
                StringBuilder recorded = new StringBuilder();
                // The tape's tick is read before nextTick, so the first letter is where Recorder
                // began; 13 beats span more than two bars of the longest accent, 6.
                for (int i = 0; i < 13; i++, tape.nextTick()) {
                    recorded.append(tape.isTickAccented() ? 'B' : 't');
                }
                assertEquals("accent " + accent + " beat " + beat, recorded.toString(), sound(13));
            }
        }
        accenter.setAccent(3);
        accenter.reset();
        // After a reset the next beat is the second, so with accent 3 the bell comes on the third
        // tick.
        assertEquals("ttBttB", sound(6));
        accenter.setAccent(0);
        assertEquals("ttt", sound(3));
    }

    /** A bar shortened below the beat reached rings next; a reset makes the next beat the second. */
    @Test
    public void shorterBarRingsAtOnceAndResetRestartsTheBar() {
        accenter.setAccent(6);
        sound(4);
        accenter.setAccent(2);
        assertEquals("BtB", sound(3));
        accenter.reset();
        assertEquals("tB", sound(2));
    }
}

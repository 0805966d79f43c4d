/*
 * Checks how TempoBobController turns a bob position into a tempo on MetronomeMechanics. The
 * position is a relation, 0 at tempo 208 and 1 at tempo 40. The callback does nothing, and the
 * listener keeps the last tempo reported, so each test can compare the controller's report with
 * the mechanics' own state after applyTempo.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.callania.metronomewifi.metronome.mechanics.BeforeMetronomeSoundListener;
import com.callania.metronomewifi.metronome.mechanics.Callback;
import com.callania.metronomewifi.metronome.mechanics.MetronomeMechanics;

import org.junit.Test;

public class TempoBobControllerTest {
    private float reported;
    private final MetronomeMechanics mechanics = new MetronomeMechanics(new Callback() {
        @Override
        public void bell() {
        }

        @Override
        public void tick() {
        }

        @Override
        public void startMetronoming(long halfPeriodNanos, long periodNanos, int accent, int beats,
                BeforeMetronomeSoundListener listener) {
        }

        @Override
        public void stopMetronoming() {
        }
    }, 120, 1.33f);
    private final TempoBobController controller =
            new TempoBobController(mechanics, null, tempo -> reported = tempo);

    /** Released near a mark of the scale, the bob takes the mark's tempo and place. */
    @Test
    public void releasedBobSnapsToTheTempoMarkedWhereItStands() {
        assertEquals(0, TempoBobController.tempoToBobRelation(208), 1e-6);
        assertEquals(1, TempoBobController.tempoToBobRelation(40), 1e-6);
        for (int tempo : TempoBobController.TEMPOS) {
            float relation = TempoBobController.tempoToBobRelation(tempo);
            // setTempo takes a relation; the extra 0.001 puts the bob just off the mark, so
            // applyTempo must snap it back.
            controller.setTempo(relation + 0.001f);
            controller.applyTempo();
            assertEquals(tempo, mechanics.getTempo(), 0);
            assertEquals(tempo, reported, 0);
            assertEquals(relation, mechanics.getBobRelationHeight(), 0);
            assertEquals(relation, mechanics.getBobRelationHeightReal(), 0);
            // The frequency is twice the beats per second: tempo 120 gives 240 / 60 = 4.
            assertEquals(tempo * 2 / 60f, mechanics.getFrequency(), 1e-5);
        }
    }

    /** Between the marks, where no whole tempo is marked, the bob stays and keeps its tempo. */
    @Test
    public void bobBetweenMarksKeepsItsOwnTempo() {
        // Halfway between the marks for 60 and 63, so the tempo read before applying lies within
        // 0.5 of 61.5.
        float relation = (TempoBobController.tempoToBobRelation(60) + TempoBobController.tempoToBobRelation(63)) / 2;
        controller.setTempo(relation);
        float tempo = mechanics.getTempo();
        controller.applyTempo();
        assertEquals(61.5f, tempo, 0.5f);
        assertEquals(tempo, mechanics.getTempo(), 0);
        assertEquals(tempo, reported, 0);
        assertEquals(relation, mechanics.getBobRelationHeight(), 0);
    }
}

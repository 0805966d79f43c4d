package unnamed;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TapTempoCalculatorTest {

    /** Uneven taps near one tempo give the tempo of all of them, not of the last interval. */
    @Test
    public void tempoIsTakenOverTheTapsKept() {
        TapTempoCalculator calculator = new TapTempoCalculator(RuntimeEnvironment.getApplication(), 60, 40, 208, 8);
        for (long interval : new long[] {0, 500, 520, 480}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(interval));
            calculator.onTap();
        }
        assertEquals(120, calculator.getBpm(), 0);
    }
}

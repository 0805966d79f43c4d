package com.callania.metronomewifi.play;

import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Element;
import com.callania.metronomewifi.editor.model.Loop;

/**
 * <p>
 * Recorder of music tapes.
 * </p>
 */
public class Recorder {

    /**
     * Clears the tape.
     *
     * @param tape Music tape.
     */
    public void clearTape(final Tape tape) {
        tape.clear();
    }

    /**
     * Records music to the tape.
     *
     * @param tape Music tape.
     * @param tickDuration Time in nanoseconds between ticks.
     * @param barTicks Nominator of time signature.
     * @param barNumber Number of the current tick in the bar. Starts with zero.
     */
    public void record(final Tape tape,
                       final long tickDuration,
                       final int barTicks,
                       final int barNumber) {
        // Plain ticks that finish the current bar before the loop starts. Example: barTicks 4 and
        // barNumber 1 give 2 ticks; barNumber 3 or more gives none.
        if (barNumber < barTicks - 1) {
            for (int i = 0; i < barTicks - barNumber - 1; ++i) {
                tape.addTick(tickDuration, false, false, Markable.NO_ELEMENT_ID);
            }
        }
        // An infinite, unsized loop that repeats one bar. Only its first tick is accented, and
        // with barTicks 0 it holds a single unaccented tick.
        tape.openLoop(true, false, 0, Markable.NO_ELEMENT_ID);
        tape.addTick(tickDuration, barTicks > 0, false, Markable.NO_ELEMENT_ID);
        for (int i = 1; i < barTicks; ++i) {
            tape.addTick(tickDuration, false, false, Markable.NO_ELEMENT_ID);
        }
        tape.closeLoop();
    }

    /**
     * <p>
     * Records loop structure to the music tape.
     * </p>
     * <p>
     * Loop data and bars are requested. Loop may be finite, infinite or
     * sized.
     * </p>
     * <p>
     * An empty infinite loop gets a fake tick of 300 milliseconds.
     * </p>
     *
     * @param tape Music tape.
     * @param loop Loop structure.
     */
    public void record(final Tape tape,
                       final Loop loop) {
        recordElement(tape, loop);
    }

    /**
     * Dispatches loop element to record it to tape correctly.
     *
     * @param tape Music tape.
     * @param element Loop element.
     */
    public final void recordElement(final Tape tape,
                                    final Element element) {
        // Elements other than Loop and Bar are skipped. Nested loops recurse through
        // recordChildren.
        if (element instanceof Loop) {
            recordLoop(tape, (Loop) element);
        } else if (element instanceof Bar) {
            recordBar(tape, (Bar) element);
        }
    }

    /**
     * Records bar to the music tape.
     *
     * @param tape Music tape.
     * @param bar Bar to be recorded.
     */
    public final void recordBar(final Tape tape,
                                final Bar bar) {
        long tickDuration = computeTickDuration(bar.getTempo1024(), bar.getTimeSignatureDenominator());
        for (int beat = 1; beat <= bar.getTimeSignatureNumerator(); ++beat) {
            // Only the first beat can be accented. A numerator of 0 records no ticks.
            boolean accented = (1 == beat) && bar.isAccented();
            tape.addTick(tickDuration, accented, false, bar.getId());
        }
    }

    /**
     * Records loop structure and data to music tape.
     *
     * @param tape Music tape.
     * @param loop Loop data to be recorded.
     */
    public final void recordLoop(final Tape tape,
                                 final Loop loop) {
        boolean infinite = loop.isInfinite();
        boolean sized = loop.containsBars();
        // A playings count is passed only for loops that hold bars; other loops get 1.
        int playingsCount = sized
                ? loop.getPlayingsCount()
                : 1;
        tape.openLoop(infinite, sized, playingsCount, loop.getId());
        // An empty infinite loop gets a fake 300 ms tick, which the player prepares at volume 0.
        if (infinite && (0 == loop.getChildsCount())) {
            tape.addTick(300_000_000, false, true, loop.getId());
        }
        recordChildren(tape, loop);
        tape.closeLoop();
    }

    /**
     * Records loop children to tape.
     *
     * @param tape Music tape.
     * @param loop Loop data to be recorded.
     */
    public final void recordChildren(final Tape tape,
                                     final Loop loop) {
        for (int i = 0; i < loop.getChildsCount(); ++i) {
            recordElement(tape, loop.get(i));
        }
    }

    /**
     * Computes tick duration.
     *
     * @param tempo1024 Tempo expressed in BPM*1024.
     * @param timeSignatureDenominator Denominator of time signature.
     * @return Tick duration in nanoseconds.
     */
    public final long computeTickDuration(long tempo1024, int timeSignatureDenominator) {
        // Used when the tempo is 0, giving one tick per minute. Example: tempo1024 122880 with
        // denominator 4 gives 125,000,000 ns. Integer division truncates, and a zero denominator
        // throws ArithmeticException.
        final long TICK_DURATION_UNDEFINED = 60_000_000_000L;

        /*
         * 61,440,000,000,000 = 60,000,000,000 nanoseconds * 1024.
         */
        return 0 == tempo1024
                ? TICK_DURATION_UNDEFINED
                : 61_440_000_000_000L / tempo1024 / timeSignatureDenominator;
    }
}

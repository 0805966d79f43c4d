package com.callania.metronomewifi;

import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Loop;
import com.callania.metronomewifi.play.Recorder;
import com.callania.metronomewifi.play.Tape;

/**
 * Стандартные треки, используемые в приложении.
 */
public class StdTape {

    /**
     * Перечисление типов треков.
     */
    public enum Name {

        /**
         * Трек, используемый для теста устройства.
         */
        TEST,

        /**
         * Трек, используемый при прогреве устройства.
         */
        WARMING,

        /**
         * Вентилирующий трек.
         */
        VENT,
    }

    /**
     * Сущность, записывающая и очищающая треки.
     */
    public static final Recorder recorder = new Recorder();

    /**
     * Луп теста.
     */
    public static final Loop testLoop = buildTestLoop();

    /**
     * Луп прогрева.
     */
    public static final Loop warmingLoop = buildWarmingLoop();

    /**
     * Луп вентиляции.
     */
    public static final Loop ventLoop = buildVentLoop();

    /**
     * Трек теста устройства.
     */
    public static final Tape testTape = recordTape(testLoop);

    /**
     * Трек прогрева устройства.
     */
    public static final Tape warmingTape = recordTape(warmingLoop);

    /**
     * Вентилирующий трек.
     */
    public static final Tape ventTape = recordTape(ventLoop);

    /**
     * Молчание.
     */
    public static final Tape silentTape = new Tape();

    /**
     * @param name имя трека.
     * @return трек.
     */
    public static Tape tapeFor(Name name) {
        // Unknown names fall back to silentTape. It is never recorded or started.
        final Tape tape;
        switch (name) {
            case TEST:
                tape = testTape;
                break;
            case WARMING:
                tape = warmingTape;
                break;
            case VENT:
                tape = ventTape;
                break;
            default:
                tape = silentTape;
        }
        return tape;
    }

    /**
     * @return луп прогрева.
     */
    public static Loop buildWarmingLoop() {
        // Two playings of one 2/4 bar give 4 beats.
        return buildLoop(2, buildWarmingBar());
    }

    /**
     * @return луп теста.
     */
    public static Loop buildTestLoop() {
        // Four playings of one 4/4 bar give 16 beats.
        return buildLoop(4, buildTestBar());
    }

    /**
     * @return луп вентиляции устройства.
     */
    public static Loop buildVentLoop() {
        // Two playings of three 2/4 bars give 6 bars, or 12 beats. The tempos are fractional, so
        // setTempo takes a float here.
        return buildLoop(2,
                buildVentBar(207.7f),
                buildVentBar(207.6f),
                buildVentBar(166.6f));
    }

    /**
     * @return такт прогрева.
     */
    public static Bar buildWarmingBar() {
        final Bar bar = new Bar();
        // init runs before the setters so each bar starts from its initial values.
        bar.init();
        bar.setTimeSignatureNumerator(2);
        bar.setTimeSignatureDenominator(4);
        bar.setTempo(208, 4);
        bar.setAccented(true);
        return bar;
    }

    /**
     * @return такт теста.
     */
    public static Bar buildTestBar() {
        final Bar bar = new Bar();
        bar.init();
        bar.setTimeSignatureNumerator(4);
        bar.setTimeSignatureDenominator(4);
        bar.setTempo(120, 4);
        bar.setAccented(true);
        return bar;
    }

    /**
     * Создаёт такт вентиляции размером 2/4 с заданным темпом.
     *
     * @param tempo темп такта.
     * @return такт вентиляции.
     */
    public static Bar buildVentBar(float tempo) {
        final Bar bar = new Bar();
        bar.init();
        bar.setTimeSignatureNumerator(2);
        bar.setTimeSignatureDenominator(4);
        bar.setTempo(tempo, 4);
        bar.setAccented(true);
        return bar;
    }

    /**
     * Записывает трек с заданным лупом.
     *
     * @param loop луп.
     * @return трек.
     */
    public static Tape recordTape(Loop loop) {
        final Tape tape = new Tape();
        // Static fields initialise in declaration order. recorder is declared above the loops and
        // tapes, so it already exists when the tapes are recorded during class loading.
        recorder.clearTape(tape);
        recorder.record(tape, loop);
        // Each standard tape is recorded and started once, at class load. Every caller of tapeFor
        // gets the same shared instance.
        tape.start(-1);
        return tape;
    }

    /**
     * Создаёт луп с заданным количеством повторов и тактами.
     *
     * @param playingsCount общее количество проигрываний.
     * @param bars          такты.
     * @return луп.
     */
    public static Loop buildLoop(int playingsCount, Bar... bars) {
        final Loop loop = new Loop();
        loop.init();
        loop.setPlayingsCount(playingsCount);
        for (Bar bar : bars) {
            loop.add(bar);
        }
        return loop;
    }
}

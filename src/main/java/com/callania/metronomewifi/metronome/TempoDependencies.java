package com.callania.metronomewifi.metronome;

/**
 * Вспомогательные методы, обеспечивающие зависимость между высотой тела маятника и темпом метронома.
 */
public class TempoDependencies {

    /**
     * Находит высоту тела маятника, соответствующую указанному темпу.
     *
     * @param tempo темп.
     * @return высота тела маятника.
     */
    public static float calcBobTopHeight(float tempo) {

        // A quadratic fit of bob height against tempo. For example, tempo 100 gives −225.433 +
        // 495.346 − 5.560 ≈ 264.35.
        float result = (-2.2543304f) * tempo + 495.34604f + (-0.0005559848f) * tempo * tempo;
        return result;

    }

    /**
     * Находит темп, соответствующий указанной высоте тела маятника.
     *
     * @param bobTopHeight высота тела маятника.
     * @return темп.
     */
    public static float calcTempo(float bobTopHeight) {

        float result = (-161.3643f) * bobTopHeight + 207.9738f + (-6.5918145f) * bobTopHeight * bobTopHeight;
        return result;

    }

}

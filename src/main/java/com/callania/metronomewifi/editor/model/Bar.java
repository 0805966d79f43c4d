package com.callania.metronomewifi.editor.model;

import android.support.annotation.NonNull;

/**
 * Tempo is kept as tempo1024. The tempo at denominator d is tempo1024 * d / 1024, so 30720 at d =
 * 4 is 120.
 */
public class Bar extends Element {
    public long tempo1024;
    public int timeSignatureNumerator;
    public int timeSignatureDenominator;
    public boolean accented;

    /**
     * @return Максимальный темп
     */
    public static float getMaxTempo(int timeSignatureDenominator) {
        // 53248 at denominator 4 gives 53248 * 4 / 1024 = 208.
        return toTempo(53248, timeSignatureDenominator);
    }

    /**
     * @return Минимальный темп
     */
    public static float getMinTempo(int timeSignatureDenominator) {
        // 10240 at denominator 4 gives 10240 * 4 / 1024 = 40.
        return toTempo(10240, timeSignatureDenominator);
    }

    /**
     * @return Темп в ударах в минуту.
     */
    public float getTempo() {
        return toTempo(tempo1024, timeSignatureDenominator);
    }

    /**
     * @return Темп в соответствии с заданной дробностью
     */
    public float getTempo(int timeSignatureDenominator) {
        return toTempo(tempo1024, timeSignatureDenominator);
    }

    /**
     * @return Служебный формат 2^10 в соответствии с дробностью 1/4.
     */
    public long getTempo1024() {
        return tempo1024;
    }

    public int getTimeSignatureNumerator() {
        return timeSignatureNumerator;
    }

    public int getTimeSignatureDenominator() {
        return timeSignatureDenominator;
    }

    public boolean isAccented() {
        return accented;
    }

    public void init() {
        setFromInitials(null);
    }

    /**
     * @param tempo               Устанавливаемый темп
     * @param timeSignatureDenominator Дробность текущей меры
     * @return true, если установленное значение отличается от прежнего значения темпа
     */
    public boolean setTempo(float tempo, int timeSignatureDenominator) {
        return setTempo(tempo, timeSignatureDenominator, null);
    }

    /**
     * @param tempo               Устанавливаемый темп
     * @param timeSignatureDenominator Дробность текущей меры
     * @param initials            Начальные данные
     * @return true, если установленное значение отличается от прежнего значения темпа
     */
    public boolean setTempo(float tempo, int timeSignatureDenominator, Initials initials) {
        // The inverse of toTempo, with truncation. For example, 120 at denominator 4 gives
        // (long)(122880) / 4 = 30720. The fraction of tempo * 1024 is dropped before the integer
        // division.
        return setTempo1024((long) (tempo * 1024) / timeSignatureDenominator, initials);
    }

    /**
     * @param tempo1024 Устанавливаемый темп в служебном формате 2^10 в соответствии с дробностью 1/4.
     * @return true, если установленное значение отличается от прежнего значения темпа
     */
    public boolean setTempo1024(long tempo1024) {
        return setTempo1024(tempo1024, null);
    }

    /**
     * @param tempo1024 Устанавливаемый темп в служебном формате 2^10 в соответствии с дробностью 1/4.
     * @param initials  Начальные данные
     * @return true, если установленное значение отличается от прежнего значения темпа
     */
    public boolean setTempo1024(long tempo1024, Initials initials) {
        // Clamped to 10240..53248. A value equal to the current one after clamping returns false
        // and leaves the initials unchanged.
        if (tempo1024 < 10240L) {
            tempo1024 = 10240L;
        }
        if (tempo1024 > 53248L) {
            tempo1024 = 53248L;
        }
        if (tempo1024 == this.tempo1024) {
            return false;
        }
        this.tempo1024 = tempo1024;
        // The initials track the last value set, so bars created later can start from it.
        if (initials != null) {
            initials.setBarTempo1024(tempo1024);
        }
        return true;
    }

    public boolean setTimeSignatureNumerator(int timeSignatureNumerator) {
        return setTimeSignatureNumerator(timeSignatureNumerator, null);
    }

    public boolean setTimeSignatureNumerator(int timeSignatureNumerator, Initials initials) {
        if (timeSignatureNumerator == this.timeSignatureNumerator) {
            return false;
        }
        this.timeSignatureNumerator = timeSignatureNumerator;
        if (initials != null) {
            initials.setBarTimeSignatureNumerator(timeSignatureNumerator);
        }
        return true;
    }

    public boolean setTimeSignatureDenominator(int timeSignatureDenominator) {
        return setTimeSignatureDenominator(timeSignatureDenominator, null);
    }

    public boolean setTimeSignatureDenominator(int timeSignatureDenominator, Initials initials) {
        if (timeSignatureDenominator == this.timeSignatureDenominator) {
            return false;
        }
        this.timeSignatureDenominator = timeSignatureDenominator;
        if (initials != null) {
            initials.setBarTimeSignatureDenominator(timeSignatureDenominator);
        }
        return true;
    }

    public boolean setAccented(boolean accented) {
        return setAccented(accented, null);
    }

    public boolean setAccented(boolean accented, Initials initials) {
        if (accented == this.accented) {
            return false;
        }
        this.accented = accented;
        if (initials != null) {
            initials.setBarAccented(accented);
        }
        return true;
    }

    /**
     * Увеличение темпа.
     *
     * @param count    Мера увеличения темпа
     * @param initials Начальные данные
     * @return true, если произошло изменение параметра темпа.
     */
    public boolean increaseTempo(int count, Initials initials) {
        // Integer step: count 1 gives 1024 (4 at denominator 4), count 4 gives 256, and count 3
        // gives 341. A count of 0 throws ArithmeticException, and a negative count lowers the
        // tempo.
        long step = 1024 / count;
        return setTempo1024(tempo1024 + step, initials);
    }

    /**
     * Уменьшение темпа.
     *
     * @param count    Мера уменьшения темпа
     * @param initials Начальные данные
     * @return true, если произошло изменение параметра темпа.
     */
    public boolean decreaseTempo(int count, Initials initials) {
        return increaseTempo(-count, initials);
    }

    public void init(Initials initials) {
        setFromInitials(initials);
    }

    public final void setFromInitials(Initials initials) {
        // Without initials the defaults match Initials.reset: 120 at 4/4, accented.
        tempo1024 = (initials != null) ? initials.getBarTempo1024() : 30720;
        timeSignatureNumerator = (initials != null) ? initials.getBarTimeSignatureNumerator() : 4;
        timeSignatureDenominator = (initials != null) ? initials.getBarTimeSignatureDenominator() : 4;
        accented = (initials != null) ? initials.isBarAccented() : true;
    }

    @NonNull
    @Override
    public String toString() {
        return TypePrefix.BAR + '\n' + ID_PREFIX + getId();
    }

    /**
     * @param tempo1024             Темп в служебном формате 2^10 в соответствии с дробностью 1/4
     * @param timeSignatureDenominator Дробность текущей меры
     * @return Темп в соответствии с заданной дробностью
     */
    public static float toTempo(long tempo1024, int timeSignatureDenominator) {
        return (float) (tempo1024 * timeSignatureDenominator) / 1024;
    }

    private static class TypePrefix {
        private static final String BAR = "Bar";
    }
}

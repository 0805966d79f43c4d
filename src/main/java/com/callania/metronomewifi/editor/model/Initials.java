/*
 * Holds the default values for new loops and bars. Bar and Loop setters that are given an Initials
 * copy each changed value into it, and Filer stores it ahead of the root loop.
 */
package com.callania.metronomewifi.editor.model;

public class Initials {
    public int loopPlayingsCount;
    public long barTempo1024;
    public int barTimeSignatureNumerator;
    public int barTimeSignatureDenominator;
    public boolean barAccented;

    public Initials() {
        reset();
    }

    public int getLoopPlayingsCount() {
        return loopPlayingsCount;
    }

    public void setLoopPlayingsCount(int loopPlayingsCount) {
        this.loopPlayingsCount = loopPlayingsCount;
    }

    public long getBarTempo1024() {
        return barTempo1024;
    }

    public void setBarTempo1024(long barTempo1024) {
        this.barTempo1024 = barTempo1024;
    }

    public int getBarTimeSignatureNumerator() {
        return barTimeSignatureNumerator;
    }

    public void setBarTimeSignatureNumerator(int barTimeSignatureNumerator) {
        this.barTimeSignatureNumerator = barTimeSignatureNumerator;
    }

    public int getBarTimeSignatureDenominator() {
        return barTimeSignatureDenominator;
    }

    public void setBarTimeSignatureDenominator(int barTimeSignatureDenominator) {
        this.barTimeSignatureDenominator = barTimeSignatureDenominator;
    }

    public boolean isBarAccented() {
        return barAccented;
    }

    public void setBarAccented(boolean barAccented) {
        this.barAccented = barAccented;
    }

    /**
     * Defaults are 999 playings, tempo1024 30720, 4/4 and accented. With denominator 4,
     * Bar.toTempo gives 30720 × 4 / 1024 = 120.
     */
    public final void reset() {
        loopPlayingsCount = 999;
        barTempo1024 = 30720;
        barTimeSignatureNumerator = 4;
        barTimeSignatureDenominator = 4;
        barAccented = true;
    }
}

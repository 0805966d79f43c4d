/*
 * Wraps an audio engine that lives in the native library "NativePlayer", loaded once when the
 * class is first initialized. Each public Java method passes its arguments unchanged to the
 * matching native method declared at the bottom, so the Java side does no checking, conversion or
 * state keeping of its own. Times for play and the two timing adjustments are passed as nanosecond
 * longs, and audio is handed over as raw byte arrays tagged with a SoundName and a mute flag.
 */
package com.callania.metronomewifi.play;

import com.callania.metronomewifi.MetronomeSound;

/**
 * <p>
 * Native audio play engine wrapper.
 * </p>
 */
public class NativePlayer {
    static {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError here and the
        // class fails to initialize, so no method of this class can be used.
        System.loadLibrary("NativePlayer");
    }

    /**
     * Identifies which sound an uploaded or released byte array belongs to; the enum constant
     * itself is handed to native code.
     */
    public enum SoundName {
        MECHANICAL_TICK,
        MECHANICAL_SHORT_BELL,
        MECHANICAL_LONG_BELL,
        ELECTRICAL_TICK,
        ELECTRICAL_BELL,
        WOODEN_TICK,
        WOODEN_BELL
    }

    public void init(int measurePeriod) {
        nativeInit(measurePeriod);
    }

    public void dispose() {
        nativeDispose();
    }

    public void changeMetronomeSound(final MetronomeSound newSound) {
        nativeChangeMetronomeSound(newSound);
    }

    /**
     * The tape object and both times are forwarded as they are, so any range or order checks must
     * happen in the caller or in native code.
     */
    public void play(final Tape tape,
                     final long playStartTime,
                     final long nextTime,
                     final MetronomeSound metronomeSound,
                     final boolean tickMute) {
        nativePlay(tape,
                playStartTime,
                nextTime,
                metronomeSound,
                tickMute);
    }

    public void uploadAudioData(final SoundName soundName,
                                final boolean mute,
                                final byte[] data) {
        nativeUploadAudioData(soundName,
                mute,
                data);
    }

    /**
     * Takes the same three arguments as uploadAudioData.
     */
    public void releaseAudioData(final SoundName soundName,
                                 final boolean mute,
                                 final byte[] data) {
        nativeReleaseAudioData(soundName,
                mute,
                data);
    }

    public void stop() {
        nativeStop();
    }

    public void setWarming(final boolean mode) {
        nativeSetWarming(mode);
    }

    public void setBoosted(final boolean mode) {
        nativeSetBoosted(mode);
    }

    public void setNanoTimeAdjustment1(final long nanoTimeAdjustment1) {
        nativeSetNanoTimeAdjustment1(nanoTimeAdjustment1);
    }

    public void setNanoTimeAdjustment2(final long nanoTimeAdjustment2) {
        nativeSetNanoTimeAdjustment2(nanoTimeAdjustment2);
    }

    /**
     * These declarations have no Java body; the JVM links each one to a function in the loaded
     * library when it is first called.
     */
    public final native void nativeInit(final int measurePeriod);

    public final native void nativeDispose();

    public final native void nativeChangeMetronomeSound(final MetronomeSound newSound);

    public final native void nativePlay(final Tape tape,
                                        final long playStartTime,
                                        final long nextTime,
                                        final MetronomeSound metronomeSound,
                                        final boolean tickMute);

    public final native void nativeUploadAudioData(final SoundName soundName,
                                                   final boolean mute,
                                                   final byte[] data);

    public final native void nativeReleaseAudioData(final SoundName soundName,
                                                    final boolean mute,
                                                    final byte[] data);

    public final native void nativeStop();

    public final native void nativeSetWarming(final boolean mode);

    public final native void nativeSetBoosted(final boolean mode);

    public final native void nativeSetNanoTimeAdjustment1(final long nanoTimeAdjustment1);

    public final native void nativeSetNanoTimeAdjustment2(final long nanoTimeAdjustment2);
}

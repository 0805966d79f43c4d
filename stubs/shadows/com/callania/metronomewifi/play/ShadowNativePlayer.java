package com.callania.metronomewifi.play;

import com.callania.metronomewifi.MetronomeSound;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native audio engine (library "NativePlayer", not in the tree) under Robolectric:
 * the library is not loaded, and its native calls land here. There is no audio device, so nothing
 * is heard: the engine keeps the uploaded sounds and plays its own copy of the given tape on a
 * thread of its own, in real time from the given start time, picking for each tick the sound it
 * would put out. It calls nothing back in Java. Not instrumented, so that System.nanoTime() is the
 * real clock that the players run on.
 */
@DoNotInstrument
@Implements(NativePlayer.class)
public class ShadowNativePlayer {

    /** Uploaded sounds, by name and the upload's flag (the boosted flag of TickSampleSet's getters). */
    private final Map<String, byte[]> sounds = new ConcurrentHashMap<>();
    /** Frames per second of the uploaded sounds (init is given TickSampleSet's rate); 0 until init. */
    private volatile int sampleRate;
    private volatile MetronomeSound sound = MetronomeSound.MECHANICAL;
    private volatile boolean warming;
    private volatile boolean boosted;
    private volatile long adjustment1;
    private volatile long adjustment2;
    /** The last sound put out; null before any. */
    private volatile byte[] lastSound;
    private Playback playback;

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }

    @Implementation
    protected void nativeInit(int measurePeriod) {
        sampleRate = measurePeriod;
    }

    @Implementation
    protected void nativeDispose() {
        nativeStop();
        sampleRate = 0;
    }

    @Implementation
    protected void nativeUploadAudioData(NativePlayer.SoundName soundName, boolean mute, byte[] data) {
        sounds.put(soundName + "/" + mute, data);
    }

    @Implementation
    protected void nativeReleaseAudioData(NativePlayer.SoundName soundName, boolean mute, byte[] data) {
        sounds.remove(soundName + "/" + mute, data);
    }

    @Implementation
    protected void nativeChangeMetronomeSound(MetronomeSound newSound) {
        sound = newSound;
    }

    @Implementation
    protected void nativeSetWarming(boolean mode) {
        warming = mode;
    }

    @Implementation
    protected void nativeSetBoosted(boolean mode) {
        boosted = mode;
    }

    @Implementation
    protected void nativeSetNanoTimeAdjustment1(long nanoTimeAdjustment1) {
        adjustment1 = nanoTimeAdjustment1;
    }

    @Implementation
    protected void nativeSetNanoTimeAdjustment2(long nanoTimeAdjustment2) {
        adjustment2 = nanoTimeAdjustment2;
    }

    /**
     * nextTime is the caller's clock now, so the start time is taken over to System.nanoTime();
     * -1 starts at once. The tape is read here and not touched afterwards.
     */
    @Implementation
    protected synchronized void nativePlay(Tape tape, long playStartTime, long nextTime,
                                           MetronomeSound metronomeSound, boolean tickMute) {
        nativeStop();
        Tape own = new Tape();
        own.copy(tape);
        own.start(tape.getTickElementId());
        long start = System.nanoTime() + (playStartTime == -1 ? 0 : playStartTime - nextTime);
        sound = metronomeSound;
        playback = new Playback(own, start, tickMute);
        playback.start();
    }

    @Implementation
    protected synchronized void nativeStop() {
        if (playback != null) {
            playback.cancelled = true;
            LockSupport.unpark(playback);
            playback = null;
        }
    }

    /** The last sound that the engine put out (the uploaded data), or null before any. */
    public byte[] getLastSound() {
        return lastSound;
    }

    /**
     * Nothing sounds while warming, nor a fake tick, nor a plain tick with tickMute. An accented
     * tick gets the bell (mechanical: the long bell when it ends before the next tick).
     */
    private void putOut(boolean accented, boolean fake, boolean tickMute, long duration) {
        if (warming || fake || (tickMute && !accented) || sampleRate == 0) {
            return;
        }
        NativePlayer.SoundName name;
        switch (sound) {
            case ELECTRICAL:
                name = accented ? NativePlayer.SoundName.ELECTRICAL_BELL : NativePlayer.SoundName.ELECTRICAL_TICK;
                break;
            case WOODEN:
                name = accented ? NativePlayer.SoundName.WOODEN_BELL : NativePlayer.SoundName.WOODEN_TICK;
                break;
            default:
                name = NativePlayer.SoundName.MECHANICAL_TICK;
                if (accented) {
                    byte[] longBell = sounds.get(NativePlayer.SoundName.MECHANICAL_LONG_BELL + "/" + boosted);
                    boolean fits = longBell != null && longBell.length / 2 * 1_000_000_000L / sampleRate < duration;
                    name = fits ? NativePlayer.SoundName.MECHANICAL_LONG_BELL : NativePlayer.SoundName.MECHANICAL_SHORT_BELL;
                }
        }
        byte[] data = sounds.get(name + "/" + boosted);
        if (data != null) {
            lastSound = data;
        }
    }

    /** Walks the tape tick by tick; positive adjustments make the ticks come earlier. */
    @DoNotInstrument
    private final class Playback extends Thread {
        final Tape tape;
        final boolean tickMute;
        long time;
        volatile boolean cancelled;

        Playback(Tape tape, long start, boolean tickMute) {
            super("NativePlayer stand-in");
            setDaemon(true);
            this.tape = tape;
            this.time = start;
            this.tickMute = tickMute;
        }

        @Override
        public void run() {
            while (!cancelled && !tape.isFinished()) {
                long wait;
                while (!cancelled && (wait = time - adjustment1 - adjustment2 - System.nanoTime()) > 0) {
                    LockSupport.parkNanos(wait);
                }
                if (cancelled) {
                    break;
                }
                putOut(tape.isTickAccented(), tape.isTickFake(), tickMute, tape.getTickDuration());
                time += tape.getTickDuration();
                tape.nextTick();
            }
        }
    }
}

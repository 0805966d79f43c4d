package android.media;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native side of AudioTrack under Robolectric, where there is no audio device:
 * Robolectric's own shadow plus what the native track does for a static track. It counts the
 * frames written, keeps the playback head and the notification marker, and when a started track's
 * head would reach the marker (frames to go / sample rate, in real time, as the players' clock
 * runs) it posts the marker event as the native track does, to the listener's handler. Not
 * instrumented, so that System.nanoTime() is the real clock.
 */
@DoNotInstrument
@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {

    private static final int NATIVE_EVENT_MARKER = 3;

    private static final ScheduledExecutorService output =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "AudioTrack stand-in");
                thread.setDaemon(true);
                return thread;
            });

    @RealObject
    private AudioTrack track;
    private int framesWritten;
    private int head;
    private int marker;
    /** System.nanoTime() at the start of play; -1 when not playing. */
    private long startNanos = -1;
    private ScheduledFuture<?> markerEvent;

    @Implementation
    protected synchronized int native_write_short(short[] audioData, int offsetInShorts,
                                                  int sizeInShorts, int format, boolean isBlocking) {
        framesWritten += sizeInShorts / track.getChannelCount();
        return sizeInShorts;
    }

    @Implementation
    protected synchronized int native_set_marker_pos(int marker) {
        this.marker = marker;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_set_position(int position) {
        head = position;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized void native_start() {
        startNanos = System.nanoTime();
        if (head < marker && marker <= framesWritten) {
            long delay = (marker - head) * 1_000_000_000L / track.getSampleRate();
            markerEvent = output.schedule(() -> ReflectionHelpers.callStaticMethod(AudioTrack.class,
                    "postEventFromNative", from(Object.class, new WeakReference<>(track)),
                    from(int.class, NATIVE_EVENT_MARKER), from(int.class, 0), from(int.class, 0),
                    from(Object.class, null)), delay, TimeUnit.NANOSECONDS);
        }
    }

    @Implementation
    protected void native_pause() {
        halt();
    }

    @Implementation
    protected void native_stop() {
        halt();
    }

    /** The head moves on by the frames played since the start, up to the frames written. */
    private synchronized void halt() {
        if (startNanos != -1) {
            long played = (System.nanoTime() - startNanos) * track.getSampleRate() / 1_000_000_000L;
            head = (int) Math.min(framesWritten, head + played);
            startNanos = -1;
        }
        if (markerEvent != null) {
            markerEvent.cancel(false);
            markerEvent = null;
        }
    }
}

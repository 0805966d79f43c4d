package android.media;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for SoundPool's native sample loader under Robolectric (no audio device). A load reads
 * the sample from its descriptor, checks that it is a PCM WAV the pool can play, and reports the
 * result through SoundPool's own event path (the listener's looper), as the native loader does on
 * a device: status 0 for a loaded sample, 1 otherwise. Playing a loaded sample gives a new stream
 * id, as on a device (0 for a sample that isn't loaded). Every other SoundPool call runs the
 * framework's own code, its native parts being no-ops.
 */
@Implements(SoundPool.class)
public class ShadowSoundPool {

    @RealObject
    private SoundPool realPool;

    private final AtomicInteger lastSampleId = new AtomicInteger();
    private final AtomicInteger lastStreamId = new AtomicInteger();
    private final Set<Integer> loadedSamples = ConcurrentHashMap.newKeySet();

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        int sampleId = lastSampleId.incrementAndGet();
        int status = isPlayableWav(fd, offset, length) ? 0 : 1;
        if (status == 0) {
            loadedSamples.add(sampleId);
        }
        SoundPoolReflector pool = reflector(SoundPoolReflector.class, realPool);
        pool.postEventFromNative(pool.getSampleLoaded(), sampleId, status, null);
        return sampleId;
    }

    @Implementation
    protected int _play(int sampleId, float leftVolume, float rightVolume, int priority, int loop,
                        float rate, int playerIId) {
        return loadedSamples.contains(sampleId) ? lastStreamId.incrementAndGet() : 0;
    }

    /** A RIFF/WAVE file with a PCM (1) or float (3) "fmt " chunk and a non-empty "data" chunk. */
    private static boolean isPlayableWav(FileDescriptor fd, long offset, long length) {
        if (length < 12 || length > Integer.MAX_VALUE) {
            return false;
        }
        ByteBuffer data = ByteBuffer.allocate((int) length).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // Positional reads leave the shared descriptor's own position alone.
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (data.hasRemaining() && channel.read(data, offset + data.position()) > 0) {
            }
        } catch (IOException e) {
            return false;
        }
        data.flip();
        if (data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
            return false;
        }
        boolean pcm = false;
        for (int pos = 12; pos + 8 <= data.limit(); ) {
            int id = data.getInt(pos);
            long size = data.getInt(pos + 4) & 0xFFFFFFFFL;
            if (id == 0x20746D66 && pos + 10 <= data.limit()) { // "fmt "
                int format = data.getShort(pos + 8);
                pcm = format == 1 || format == 3;
            } else if (id == 0x61746164) { // "data"
                return pcm && size > 0;
            }
            pos += 8 + size + (size & 1);
        }
        return false;
    }

    @ForType(SoundPool.class)
    interface SoundPoolReflector {
        void postEventFromNative(int msg, int arg1, int arg2, Object obj);

        @Static
        @Accessor("SAMPLE_LOADED")
        int getSampleLoaded();
    }
}

package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import com.callania.metronomewifi.log.Logger;
import com.evnoza.arnold.framework.utils.StringParser;

/**
 * Reads the device's audio capabilities once, at construction. All values are final afterwards.
 */
public class AudioLatencyInfo
{
    /** Supports low-latency audio. */
    public final boolean lowLatencySupported;
    /** Supports pro audio. */
    public final boolean proSupported;
    /** Output sample rate. */
    public final int outputSampleRate;
    /** Frames per buffer. */
    public final int framesPerBuffer;
    /** Latency factor. */
    public final float latencyFactor;

    /**
     * Constructor.
     * @param ctx context.
     * @param logger logger.
     */
    public AudioLatencyInfo(Context ctx, Logger logger)
    {
        PackageManager packageManager = ctx.getPackageManager();

        lowLatencySupported = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        // FEATURE_AUDIO_PRO exists only from API 23, so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            proSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
        else
            proSupported = false;

        String nativeOutputSampleRate;
        String nativeFramesPerBuffer;
        AudioManager audioManager;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // getProperty returns a string, or null if the device does not report the value.
        // parseInteger is given 44100 and 256 as fallbacks.
        nativeOutputSampleRate = audioManager
                .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        nativeFramesPerBuffer = audioManager
                .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        outputSampleRate = StringParser.parseInteger(nativeOutputSampleRate, 44100);
        framesPerBuffer = StringParser.parseInteger(nativeFramesPerBuffer, 256);

        // The factor is computed from the arguments rather than from the fields; here both hold
        // the same values.
        latencyFactor = computeLatencyFactor(lowLatencySupported, proSupported);

        // The raw strings are logged next to the parsed values, so it is visible in the log when a
        // fallback was used.
        logger.log("AudioLatencyInfo: FEATURE_AUDIO_LOW_LATENCY is " + lowLatencySupported);
        logger.log("AudioLatencyInfo: FEATURE_AUDIO_PRO is " + proSupported);
        logger.log("AudioLatencyInfo: native output sample rate is "
                + nativeOutputSampleRate);
        logger.log("AudioLatencyInfo: output sample rate is " + outputSampleRate);
        logger.log("AudioLatencyInfo: native output frames per buffer are " + nativeFramesPerBuffer);
        logger.log("AudioLatencyInfo: output frames per buffer are " + framesPerBuffer);
        logger.log("AudioLatencyInfo: audio latency adjusting factor is " + latencyFactor);
    }

    /**
     * Gets latency factor.
     * @return latency factor.
     */
    public float getLatencyFactor()
    {
        return latencyFactor;
    }

    /**
     * Gets frames per buffer.
     * @return frames per buffer.
     */
    public int getFramesPerBuffer()
    {
        return framesPerBuffer;
    }

    /**
     * Gets output sample rate.
     * @return sample rate.
     */
    public int getOutputSampleRate()
    {
        return outputSampleRate;
    }

    /**
     * Computes latency factor.
     * @param lowLatencySupported is device supports low latency output.
     * @param proSupported is device supports professional audio.
     * @return latency factor.
     */
    public final float computeLatencyFactor(boolean lowLatencySupported, boolean proSupported)
    {
        // Pro audio takes precedence over low latency, so a device with both gets 1.0. Low latency
        // alone gives 1.05, and neither gives 1.1.
        if (proSupported)
            return 1f;
        else if (lowLatencySupported)
            return 1.05f;
        else
            return 1.1f;
    }
}

/*
 * Holds ten static-mode AudioTrack clips, five sounds each in a normal and a boosted version,
 * decoded from raw resources at 44100 or 48000 Hz. The rate is chosen to match the device output.
 * playTrack selects one clip, stops the previous one, rewinds it and sets its volume; play()
 * starts it, and stop() stops it and clears the selection. Each track carries a notification
 * marker at frame 32, and reaching it is forwarded to a single MarkerListener. load must run
 * before the other methods, and releaseTracks frees the tracks.
 */
package com.callania.metronomewifi;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.callania.metronomewifi.utils.BlockArray;

import java.io.InputStream;

import unnamed.AudioLatencyInfo;

public class Audio implements AudioTrack.OnPlaybackPositionUpdateListener
{
    public Audio()
    {
    }

    public void load(Context context, AudioLatencyInfo latencyInfo)
    {
        Resources resources = context.getResources();
        final int outputSampleRate = latencyInfo.getOutputSampleRate();
        // The frames-per-buffer value is passed on as the block size BlockArray uses when reading
        // each clip.
        int bufferCapacityMillis = latencyInfo.getFramesPerBuffer();
        // Only an output rate of exactly 48000 selects the 48 kHz clips; any other rate, such as
        // 44100 or 96000, falls back to the 44100 set.
        if (outputSampleRate != 48000)
        {
            sampleRate = 44100;
            mechanicalTick = createTrack(resources.openRawResource(R.raw.mechanical_tick_44100), sampleRate, bufferCapacityMillis);
            mechanicalBell = createTrack(resources.openRawResource(R.raw.mechanical_long_bell_44100), sampleRate, bufferCapacityMillis);
            electricalTick = createTrack(resources.openRawResource(R.raw.electrical_tick_44100), sampleRate, bufferCapacityMillis);
            woodenTick = createTrack(resources.openRawResource(R.raw.wooden_tick_44100), sampleRate, bufferCapacityMillis);
            pureBell = createTrack(resources.openRawResource(R.raw.pure_bell_44100), sampleRate, bufferCapacityMillis);
            boostedMechanicalTick = createTrack(resources.openRawResource(R.raw.boosted_mechanical_tick_44100), sampleRate, bufferCapacityMillis);
            boostedMechanicalBell = createTrack(resources.openRawResource(R.raw.boosted_mechanical_long_bell_44100), sampleRate, bufferCapacityMillis);
            boostedElectricalTick = createTrack(resources.openRawResource(R.raw.boosted_electrical_tick_44100), sampleRate, bufferCapacityMillis);
            boostedWoodenTick = createTrack(resources.openRawResource(R.raw.boosted_wooden_tick_44100), sampleRate, bufferCapacityMillis);
            boostedPureBell = createTrack(resources.openRawResource(R.raw.boosted_pure_bell_44100), sampleRate, bufferCapacityMillis);
        }
        else
        {
            sampleRate = 48000;
            mechanicalTick = createTrack(resources.openRawResource(R.raw.mechanical_tick_48000), sampleRate, bufferCapacityMillis);
            mechanicalBell = createTrack(resources.openRawResource(R.raw.mechanical_long_bell_48000), sampleRate, bufferCapacityMillis);
            electricalTick = createTrack(resources.openRawResource(R.raw.electrical_tick_48000), sampleRate, bufferCapacityMillis);
            woodenTick = createTrack(resources.openRawResource(R.raw.wooden_tick_48000), sampleRate, bufferCapacityMillis);
            pureBell = createTrack(resources.openRawResource(R.raw.pure_bell_48000), sampleRate, bufferCapacityMillis);
            boostedMechanicalTick = createTrack(resources.openRawResource(R.raw.boosted_mechanical_tick_48000), sampleRate, bufferCapacityMillis);
            boostedMechanicalBell = createTrack(resources.openRawResource(R.raw.boosted_mechanical_long_bell_48000), sampleRate, bufferCapacityMillis);
            boostedElectricalTick = createTrack(resources.openRawResource(R.raw.boosted_electrical_tick_48000), sampleRate, bufferCapacityMillis);
            boostedWoodenTick = createTrack(resources.openRawResource(R.raw.boosted_wooden_tick_48000), sampleRate, bufferCapacityMillis);
            boostedPureBell = createTrack(resources.openRawResource(R.raw.boosted_pure_bell_48000), sampleRate, bufferCapacityMillis);
        }
        // After a reload no clip is selected, so play() does nothing until playTrack is called.
        currentTrack = null;
    }

    // Duration of 32 frames in nanoseconds
    public long getFrameDurationNanos()
    {
        // Example: at 48000 Hz this gives 32,000,000,000 / 48000 = 666666 ns after truncation, and
        // at 44100 Hz it gives 725623 ns. Before load sets sampleRate, the divisor is 0 and this
        // throws ArithmeticException.
        return 1000L * 1000 * 1000 *
                32 /
                sampleRate;
    }

    public void play()
    {
        // With no clip selected this does nothing. IllegalStateException, which AudioTrack throws
        // for a track in an unusable state, is ignored.
        if (null != currentTrack)
        {
            try
            {
                currentTrack.play();
            }
            catch (IllegalStateException e)
            {
                //NOP
            }
        }
    }

    public void stop()
    {
        if (null != currentTrack)
        {
            try
            {
                currentTrack.stop();
            }
            catch (IllegalStateException e)
            {
                //NOP
            }
        }
        // The selection is cleared even if stopping failed, so a later play() needs a new
        // playTrack first.
        currentTrack = null;
    }

    public void releaseTracks()
    {
        // The fields keep their references to the released tracks, so load must run again before
        // any clip can be played.
        releaseTrack(mechanicalTick);
        releaseTrack(mechanicalBell);
        releaseTrack(electricalTick);
        releaseTrack(woodenTick);
        releaseTrack(pureBell);
        releaseTrack(boostedMechanicalTick);
        releaseTrack(boostedMechanicalBell);
        releaseTrack(boostedElectricalTick);
        releaseTrack(boostedWoodenTick);
        releaseTrack(boostedPureBell);
    }

    public void setMarkerListener(MarkerListener markerListener)
    {
        this.markerListener = markerListener;
    }

    @Override
    public void onMarkerReached(AudioTrack track)
    {
        // AudioTrack calls this when playback passes the frame-32 marker set in createTrack.
        if (null != markerListener)
        {
            markerListener.onMarker();
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack track)
    {
        //NOP
    }

    public void playTrack(Track track, boolean boosted, float relativeVolume)
    {
        // The previous clip is paused and stopped before the switch, so two clips never play at
        // once.
        if (null != currentTrack)
        {
            try
            {
                currentTrack.pause();
                currentTrack.stop();
            }
            catch (IllegalStateException exception)
            {
                //NOP
            }
        }
        // The result is null when that clip failed to load in createTrack; play() then does
        // nothing.
        currentTrack = selectTrack(track, boosted);
        if (null != currentTrack)
        {
            // A static track must be reloaded and its head set back to 0 before it can be replayed
            // from the start after an earlier play.
            currentTrack.reloadStaticData();
            currentTrack.setPlaybackHeadPosition(0);
            currentTrack.setVolume(relativeVolume);
        }
    }
    private AudioTrack createTrack(InputStream inputStream,
                                   int sampleRate,
                                   int bufferSizeInFrames)
    {
        // A null result means the clip could not be read; the track slot then stays null instead
        // of being created.
        short[] samples = BlockArray.readShortBlocks(inputStream, bufferSizeInFrames);
        AudioTrack result;
        if (null != samples)
        {
            // The buffer holds exactly the clip: each 16-bit sample takes 2 bytes, so 1000 samples
            // need a 2000-byte buffer.
            int bufferSizeInBytes = samples.length * Short.SIZE / Byte.SIZE;
            result = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes,
                    AudioTrack.MODE_STATIC);
            // In MODE_STATIC the whole clip is written once here, before any play.
            result.write(samples, 0, samples.length);
            // The marker sits at frame 32, the same count that getFrameDurationNanos converts to
            // time.
            result.setNotificationMarkerPosition(32);
            result.setPlaybackPositionUpdateListener(this);
        }
        else
        {
            result = null;
        }
        return result;
    }

    private AudioTrack selectTrack(Track track, boolean boosted)
    {
        AudioTrack result = null;
        // A null Track argument makes this switch throw NullPointerException.
        switch (track)
        {
            case MECHANICAL_TICK:
                result = (boosted ? boostedMechanicalTick : mechanicalTick);
                break;
            case ELECTRICAL_TICK:
                result = (boosted ? boostedElectricalTick : electricalTick);
                break;
            case WOODEN_TICK:
                result = (boosted ? boostedWoodenTick : woodenTick);
                break;
            case MECHANICAL_BELL:
                result = (boosted ? boostedMechanicalBell : mechanicalBell);
                break;
            case PURE_BELL:
                result = (boosted ? boostedPureBell : pureBell);
                break;
        }
        return result;
    }

    private void releaseTrack(AudioTrack track)
    {
        if (null != track)
        {
            track.release();
        }
    }

    private AudioTrack mechanicalTick;
    private AudioTrack electricalTick;
    private AudioTrack woodenTick;
    private AudioTrack mechanicalBell;
    private AudioTrack pureBell;
    private AudioTrack boostedMechanicalTick;
    private AudioTrack boostedElectricalTick;
    private AudioTrack boostedWoodenTick;
    private AudioTrack boostedMechanicalBell;
    private AudioTrack boostedPureBell;
    private AudioTrack currentTrack;
    private MarkerListener markerListener;
    /**
     * The value is 0 until load sets it to 44100 or 48000.
     */
    private int sampleRate;

    public interface MarkerListener
    {
        void onMarker();
    }

    public enum Track
    {
        MECHANICAL_TICK,
        MECHANICAL_BELL,
        ELECTRICAL_TICK,
        WOODEN_TICK,
        PURE_BELL
    }
}

/*
 * Loads every tick and bell sound from raw resources when constructed. It uses the 48000 Hz
 * recordings when the device reports exactly that output rate, and the 44100 Hz recordings for any
 * other rate. Seven sounds each come in a plain and a boosted form, giving fourteen byte arrays,
 * and each getter picks one of a pair by its boosted flag. All resource reading happens in the
 * constructor, which needs an AudioLatencyInfo already built because its rate and buffer size
 * steer the reading.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.callania.metronomewifi.R;
import com.callania.metronomewifi.utils.BlockArray;

public class TickSampleSet
{
    /**
     * Rate of the loaded recordings, not of the device: a device reporting 96000 still gets 44100
     * here, so the two can differ.
     */
    public final int sampleRate;
    /**
     * Only the mechanical set has both a short and a long bell; the electrical and wooden sets
     * have one bell each.
     */
    public final byte mechanicalTick[];
    public final byte mechanicalShortBell[];
    public final byte mechanicalLongBell[];
    public final byte electricalTick[];
    public final byte electricalBell[];
    public final byte woodenTick[];
    public final byte woodenBell[];
    /**
     * The boosted arrays mirror the plain ones above sound for sound, each loaded from its own
     * boosted resource.
     */
    public final byte boostedMechanicalTick[];
    public final byte boostedMechanicalShortBell[];
    public final byte boostedMechanicalLongBell[];
    public final byte boostedElectricalTick[];
    public final byte boostedElectricalBell[];
    public final byte boostedWoodenTick[];
    public final byte boostedWoodenBell[];

    /**
     * Java requires every final field to be assigned on both branches below; the branches differ
     * only in the _48000 or _44100 resource suffix.
     */
    public TickSampleSet(Context ctx, AudioLatencyInfo latencyInfo)
    {
        Resources resources = ctx.getResources();
        int sampleRate = latencyInfo.getOutputSampleRate();
        int framesPerBuffer = latencyInfo.getFramesPerBuffer();

        // Exact match only: 48000 loads the _48000 resources, while any other value, such as
        // 44100, 96000 or 22050, takes the else branch.
        if (sampleRate == 48000)
        {
            this.sampleRate = 48000;
            // Each read opens its resource stream inline and passes it, with the device
            // frames-per-buffer value, to BlockArray.readBytes; an exception from any read leaves
            // the constructor with no instance.
            mechanicalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.mechanical_tick_48000), framesPerBuffer);
            mechanicalShortBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.mechanical_short_bell_48000), framesPerBuffer);
            mechanicalLongBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.mechanical_long_bell_48000), framesPerBuffer);
            electricalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.electrical_tick_48000), framesPerBuffer);
            electricalBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.electrical_bell_48000), framesPerBuffer);
            woodenTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.wooden_tick_48000), framesPerBuffer);
            woodenBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.wooden_bell_48000), framesPerBuffer);
            boostedMechanicalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_mechanical_tick_48000), framesPerBuffer);
            boostedMechanicalShortBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_mechanical_short_bell_48000),
                    framesPerBuffer);
            boostedMechanicalLongBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_mechanical_long_bell_48000),
                    framesPerBuffer);
            boostedElectricalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_electrical_tick_48000), framesPerBuffer);
            boostedElectricalBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_electrical_bell_48000), framesPerBuffer);
            boostedWoodenTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_wooden_tick_48000), framesPerBuffer);
            boostedWoodenBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_wooden_bell_48000), framesPerBuffer);
        }
        else
        {
            // Records 44100 even when the device reported some other rate that is not 48000,
            // matching the resources this branch loads.
            this.sampleRate = 44100;
            mechanicalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.mechanical_tick_44100), framesPerBuffer);
            mechanicalShortBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.mechanical_short_bell_44100), framesPerBuffer);
            mechanicalLongBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.mechanical_long_bell_44100), framesPerBuffer);
            electricalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.electrical_tick_44100), framesPerBuffer);
            electricalBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.electrical_bell_44100), framesPerBuffer);
            woodenTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.wooden_tick_44100), framesPerBuffer);
            woodenBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.wooden_bell_44100), framesPerBuffer);
            boostedMechanicalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_mechanical_tick_44100), framesPerBuffer);
            boostedMechanicalShortBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_mechanical_short_bell_44100),
                    framesPerBuffer);
            boostedMechanicalLongBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_mechanical_long_bell_44100),
                    framesPerBuffer);
            boostedElectricalTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_electrical_tick_44100), framesPerBuffer);
            boostedElectricalBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_electrical_bell_44100), framesPerBuffer);
            boostedWoodenTick = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_wooden_tick_44100), framesPerBuffer);
            boostedWoodenBell = BlockArray.readBytes(
                    resources.openRawResource(R.raw.boosted_wooden_bell_44100), framesPerBuffer);
        }
    }

    /**
     * Returns only 48000 or 44100, the rate the loaded recordings were made for.
     */
    public int getSampleRate()
    {
        return sampleRate;
    }

    public byte[] getElectricalTick(boolean boosted)
    {
        // Returns the stored array itself, not a copy, so a caller that writes into it changes the
        // sound for every later caller.
        return boosted ? boostedElectricalTick : electricalTick;
    }

    public byte[] getMechanicalLongBell(boolean boosted)
    {
        return boosted ? boostedMechanicalLongBell : mechanicalLongBell;
    }

    public byte[] getMechanicalShortBell(boolean boosted)
    {
        return boosted ? boostedMechanicalShortBell : mechanicalShortBell;
    }

    public byte[] getMechanicalTick(boolean boosted)
    {
        return boosted ? boostedMechanicalTick : mechanicalTick;
    }

    public byte[] getWoodenBell(boolean boosted)
    {
        return boosted ? boostedWoodenBell : woodenBell;
    }

    public byte[] getWoodenTick(boolean boosted)
    {
        return boosted ? boostedWoodenTick : woodenTick;
    }

    public byte[] getElectricalBell(boolean boosted)
    {
        return boosted ? boostedElectricalBell : electricalBell;
    }
}

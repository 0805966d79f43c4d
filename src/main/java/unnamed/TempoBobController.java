package unnamed;

import com.callania.metronomewifi.metronome.TempoDependencies;
import com.callania.metronomewifi.metronome.mechanics.MetronomeMechanics;

import java.util.Arrays;

/**
 * Converts between bob position and tempo. When the bob is released, the tempo snaps to the marked
 * scale in TEMPOS.
 */
public class TempoBobController
{
    /** Bob top height for the maximal tempo. */
    public static final float BOB_TOP_HEIGHT_FAST = TempoDependencies.calcBobTopHeight(208.0f);
    /** Bob top height for the minimal tempo. */
    public static final float BOB_TOP_HEIGHT_SLOW = TempoDependencies.calcBobTopHeight(40.0f);
    /** Bob top height range. */
    public static final float BOB_TOP_HEIGHT_RANGE = BOB_TOP_HEIGHT_SLOW - BOB_TOP_HEIGHT_FAST;

    /** Tempo values. */
    public static final int[] TEMPOS = {40, 42, 44, 46, 48, 50, 52, 54, 56, 58, 60, 63, 66, 69, 72,
            76, 80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 126, 132, 138, 144, 152, 160,
            168, 176, 184, 192, 200, 208};
    /** Default tempo value, bpm. */
    public static final int DEFAULT_TEMPO = TEMPOS[26];

    /** Tempo listener. */
    public static interface TempoListener
    {
        void onTempoChanged(float tempo);
    }

    public final MetronomeMechanics mechanics;
    public final BobPositionValidator bobValidator;
    public final TempoListener tempoListener;

    /**
     * Constructor.
     * @param mechanics metronome mechanics.
     * @param bobValidator bob position validator.
     * @param tempoListener tempo listener.
     */
    public TempoBobController(MetronomeMechanics mechanics,
            BobPositionValidator bobValidator, TempoListener tempoListener)
    {
        this.mechanics = mechanics;
        this.bobValidator = bobValidator;
        this.tempoListener = tempoListener;
    }

    /**
     * Checks if coordinate of touch is in bob zone.
     * @param x x-coordinate of touch.
     * @param y y-coordinate of touch.
     * @param surfaceWidth width of surface, to which coordinates of touch are cast.
     * @param surfaceHeight height of surface, to which coordinates of touch are cast.
     * @param modelViewProjection bounds of view area.
     * @return <code>true</code> if bob zone is in coordinate of touch,
     *                 otherwise <code>false</code>.
     */
    public boolean isInBobZone(float x, float y,
            float surfaceWidth, float surfaceHeight,
            float[] modelViewProjection)
    {
        float originX = PositionMapper.mapX(x, surfaceWidth);
        float originY = PositionMapper.mapY(y, surfaceHeight);
        boolean bobInclined = mechanics.isPendulumInclined();
        float bobPhaseShift = PhaseMapper.phaseToShift(mechanics.getPhase());
        float bobInclinedMul = PhaseMapper.inclinationToFactor(bobInclined);
        float bobRelation = relationToBobHeight(mechanics.getBobRelationHeight());
        boolean result = bobValidator.isBobReached(
                originX, originY,
                bobPhaseShift, bobInclinedMul, bobRelation,
                modelViewProjection);
        return result;
    }

    /**
     * Hooks bob control mode.
     */
    public void hookBobControl()
    {
        mechanics.hookBob();
    }

    /**
     * Calculate and set tempo.
     */
    public void applyTempo()
    {
        // Rounds the tempo to the nearest whole number, and snaps only if that number is in
        // TEMPOS. For example, 119.6 snaps to 120, while 61.4 rounds to 61, which is absent, so
        // 61.4 is reported and the bob stays where it is.
        float oldTempo = mechanics.getTempo();
        float newTempo = (int) Math.floor(oldTempo + 0.5f);
        // binarySearch requires TEMPOS to stay sorted in ascending order.
        boolean settable = Arrays.binarySearch(TEMPOS, (int) newTempo) >= 0;
        if (settable)
        {
            oldTempo = newTempo;
            float oldRelation = tempoToBobRelation(oldTempo);
            mechanics.setBob(oldRelation, oldTempo);
        }
        // The listener is notified whether or not a snap happened.
        tempoListener.onTempoChanged(oldTempo);
        // The real height is made equal to the displayed height before unhooking, so both agree
        // after release.
        mechanics.setBobRelationHeightReal(mechanics.getBobRelationHeight());
        mechanics.unhookBob();
    }

    /**
     * Устанавливает темп.
     * @param bobRelation сдвиг гири от граничного положения.
     */
    public void setTempo(float bobRelation)
    {
        // Tempo is derived from the relation and set together with it, so the bob and the tempo
        // stay consistent.
        float tempo = TempoDependencies.calcTempo(bobRelation);
        this.mechanics.setBob(bobRelation, tempo);
    }

    /**
     * Возвращает высоту гири, соответствующую её текущему относительному положению.
     * @return высота гири.
     */
    public float getBobRelation()
    {
        return relationToBobHeight(mechanics.getBobRelationHeight());
    }

    /**
     * Maps tempo value to bob relation.
     * @param tempo value of tempo, bpm.
     * @return bob relation.
     */
    public static float tempoToBobRelation(float tempo)
    {
        // Normalizes against the two end tempos: 208 bpm gives 0 and 40 bpm gives 1.
        float result = (TempoDependencies.calcBobTopHeight(tempo) - BOB_TOP_HEIGHT_FAST)
                / BOB_TOP_HEIGHT_RANGE;
        return result;
    }

    public static float getMinBobHeight()
    {
        return 209.38599f;
    }

    public static float getMaxBobHeight()
    {
        return 72.936f;
    }

    /**
     * Converts bob relation to bob height.
     * @param bobRelation bob relation.
     * @return bob height.
     */
    public static float relationToBobHeight(float bobRelation)
    {
        // The +92.28 and -92.28 cancel, so this is bobRelation times 112.843994; for example, 0.5
        // gives 56.421997. bobHeightToRelation is its inverse.
        return bobRelation * 112.843994f + 92.28f - 92.28f;
    }

    /**
     * Converts bob height to bob height relation.
     * @param bobHeight bob height.
     * @return bob relation.
     */
    public static float bobHeightToRelation(float bobHeight)
    {
        // Inverse of relationToBobHeight; the constant must match it.
        float bobRelation = bobHeight / 112.843994f;
        return bobRelation;
    }
    
    public static int getDefaultTempo()
    {
        return DEFAULT_TEMPO;
    }
}

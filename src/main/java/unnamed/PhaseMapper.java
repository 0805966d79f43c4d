package unnamed;

import com.callania.metronomewifi.metronome.mechanics.MetronomeMechanics;
import com.callania.metronomewifi.utils.FloatUtils;

/**
 * Moves the pendulum by touch, and maps its phase to the angles it is drawn at.
 * <p>
 * The phase is the deflection of the pendulum in units of a working swing: a working pendulum
 * swings between -1 and 1, and a hand may pull it as far as the relation numerator over the
 * denominator. One unit of phase is {@link #getRelationDenominator()} degrees of slope; positive
 * phases lean the pendulum to the right (+X). The pendulum turns about {@link #PIVOT_X},
 * {@link #PIVOT_Y}, {@link #PIVOT_Z} of the body, as ScreenMetronome draws it.
 */
public class PhaseMapper
{
    /** Listener of the incline of the pendulum. */
    public static interface InclineListener
    {
        void onInclineChanged(boolean inclined);
    }

    /** Pivot of the pendulum in body space. */
    public static final float PIVOT_X = 0.0f;
    public static final float PIVOT_Y = 62.0f;
    public static final float PIVOT_Z = 39.0f;

    /** Incline of a parked pendulum about X, degrees. */
    public static final float INCLINE_ANGLE = 20.0f;

    /** Slope of the furthest deflection, degrees. */
    public static final float MAX_SLOPE = 40.0f;

    /** Slope of a working swing, degrees. */
    public static final float WORKING_SLOPE = 30.0f;

    public final MetronomeMechanics mechanics;
    public final StrikeDetector strikeDetector;
    public final BobPositionValidator validator;
    public final ResponseCurve responseCurve;
    public final TempoBobController bobController;
    public final InclineListener inclineListener;

    /** Model points of the last touch tests: x, y. */
    public final float[] from;
    public final float[] to;

    /** Surface size of the last touch test; setCatcher maps its point with it. */
    public float surfaceWidth;
    public float surfaceHeight;

    public PhaseMapper(MetronomeMechanics mechanics, StrikeDetector strikeDetector,
            BobPositionValidator validator, ResponseCurve responseCurve,
            TempoBobController bobController, InclineListener inclineListener)
    {
        this.mechanics = mechanics;
        this.strikeDetector = strikeDetector;
        this.validator = validator;
        this.responseCurve = responseCurve;
        this.bobController = bobController;
        this.inclineListener = inclineListener;
        from = new float[2];
        to = new float[2];
        surfaceWidth = 1f;
        surfaceHeight = 1f;
    }

    /**
     * With the denominator: the furthest phase is 40 / 30, a third beyond a working swing.
     */
    public static float getRelationNumerator()
    {
        return MAX_SLOPE;
    }

    public static float getRelationDenominator()
    {
        return WORKING_SLOPE;
    }

    /**
     * Slope of the pendulum about Z in degrees, as glRotatef takes it. Example: phase 1 gives -30,
     * which leans the pendulum to the right.
     */
    public static float phaseToShift(float phase)
    {
        return -phase * getRelationDenominator();
    }

    /**
     * @return the part of {@link #INCLINE_ANGLE} the pendulum is inclined by.
     */
    public static float inclinationToFactor(boolean inclined)
    {
        return inclined ? 1f : 0f;
    }

    /**
     * Phase of a model point, seen from the pivot. Example: a point straight above the pivot gives
     * 0, one 30 degrees to the right gives 1.
     */
    public static float pointToPhase(float x, float y)
    {
        double slope = Math.toDegrees(Math.atan2(x - PIVOT_X, y - PIVOT_Y));
        return (float) slope / getRelationDenominator();
    }

    /**
     * Follows a drag of the hooked pendulum: it turns by the angle the pointer turned about the
     * pivot, and a hooked bob slides by the change of the pointer's distance from the pivot. An
     * inclined pendulum does not swing.
     */
    public void drag(float previousX, float previousY, float currentX, float currentY,
            float surfaceWidth, float surfaceHeight, float[] modelViewProjection)
    {
        remember(surfaceWidth, surfaceHeight);
        strikeDetector.locate(PositionMapper.mapX(previousX, surfaceWidth),
                PositionMapper.mapY(previousY, surfaceHeight), from);
        strikeDetector.locate(PositionMapper.mapX(currentX, surfaceWidth),
                PositionMapper.mapY(currentY, surfaceHeight), to);
        if (!mechanics.isPendulumInclined())
        {
            // The real phase follows the pointer; the shown phase stops at the furthest
            // deflection.
            float phaseReal = mechanics.getPhaseReal()
                    + pointToPhase(to[0], to[1]) - pointToPhase(from[0], from[1]);
            mechanics.setPhaseReal(phaseReal);
            mechanics.setPhase(phaseReal);
        }
        if (mechanics.isBobHooked())
        {
            float lift = radius(to) - radius(from);
            float bobReal = mechanics.getBobRelationHeightReal()
                    + TempoBobController.bobHeightToRelation(lift);
            mechanics.setBobRelationHeightReal(bobReal);
            bobController.setTempo(FloatUtils.strict(bobReal, 0f, 1f));
        }
    }

    /**
     * A catcher can be put where a swinging pendulum passes: above the pivot, below the top of the
     * pendulum and within the furthest deflection.
     */
    public boolean canSetCatcher(float x, float y, float surfaceWidth, float surfaceHeight,
            float[] modelViewProjection)
    {
        remember(surfaceWidth, surfaceHeight);
        if (!mechanics.isPendulumActive())
        {
            return false;
        }
        strikeDetector.locate(PositionMapper.mapX(x, surfaceWidth),
                PositionMapper.mapY(y, surfaceHeight), to);
        float length = TempoBobController.getMinBobHeight() - PIVOT_Y;
        float phase = pointToPhase(to[0], to[1]);
        return to[1] >= PIVOT_Y && radius(to) <= length
                && Math.abs(phase) <= getRelationNumerator() / getRelationDenominator();
    }

    /**
     * Puts the catcher at the phase of the point, mapped with the surface of the last test.
     */
    public void setCatcher(float x, float y)
    {
        strikeDetector.locate(PositionMapper.mapX(x, surfaceWidth),
                PositionMapper.mapY(y, surfaceHeight), to);
        mechanics.setPendulumCatcher(pointToPhase(to[0], to[1]));
    }

    public void removeCatcher()
    {
        mechanics.removePendulumCatcher();
    }

    /**
     * @return {@code true} if the point reaches the pendulum; an inclined pendulum is parked and
     * cannot be taken.
     */
    public boolean touch(float x, float y, float surfaceWidth, float surfaceHeight,
            float[] modelViewProjection)
    {
        remember(surfaceWidth, surfaceHeight);
        if (mechanics.isPendulumInclined())
        {
            return false;
        }
        return validator.isPendulumReached(
                PositionMapper.mapX(x, surfaceWidth), PositionMapper.mapY(y, surfaceHeight),
                getSlopeAngle(), inclinationToFactor(mechanics.isPendulumInclined()), responseCurve.getFastResponse(),
                modelViewProjection);
    }

    public void hook()
    {
        mechanics.hookPendulum();
    }

    public void unhook()
    {
        mechanics.unhookPendulum();
    }

    /**
     * Drops the catcher and stops the pendulum.
     */
    public void reset()
    {
        mechanics.removePendulumCatcher();
        mechanics.setQuite();
    }

    public void setInclined(boolean inclined)
    {
        mechanics.setPendulumInclined(inclined);
        inclineListener.onInclineChanged(inclined);
    }

    public float getSlopeAngle()
    {
        return phaseToShift(mechanics.getPhase());
    }

    public float getInclineAngle()
    {
        return INCLINE_ANGLE * inclinationToFactor(mechanics.isPendulumInclined());
    }

    /**
     * Only a pendulum at rest can be inclined or set upright.
     */
    public boolean isInclinePossible()
    {
        return !mechanics.isPendulumActive() && !mechanics.isPendulumHooked();
    }

    public final void remember(float surfaceWidth, float surfaceHeight)
    {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    public static float radius(float[] point)
    {
        float dx = point[0] - PIVOT_X;
        float dy = point[1] - PIVOT_Y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}

package unnamed;

import com.callania.metronomewifi.metronome.mechanics.MetronomeMechanics;
import com.callania.metronomewifi.utils.FloatUtils;

import java.util.Arrays;

/**
 * Maps the accenter's relative position, nominally in [0, 1], onto the five ACCENT_VALUES. Handles
 * dragging the accenter, with bell and listener notifications.
 */
public class AccenterController
{
    /** Accentuation values. */
    public static final int[] ACCENT_VALUES = {0, 2, 3, 4, 6};

    /** Default value of accent. */
    public static final int DEFAULT_ACCENT = ACCENT_VALUES[0];

    /** Listener of accent changes. */
    public static interface AccentListener
    {
        /**
         * Notifies about accent change.
         * @param accent новое значение акцентировки.
         */
        void onAccentChanged(int accent);
    }

    /** Bell listener. */
    public static interface BellListener
    {
        /** Ask to bell. */
        void bell();
    }

    public final MetronomeMechanics mechanics;
    public final StrikeDetector strikeDetector;
    public final BobPositionValidator bobValidator;
    public final ResponseCurve thresholdSource;
    public final AccentListener accentListener;
    public final BellListener bellListener;

    /**
     * Constructor.
     * @param mechanics metronome mechanics.
     * @param strikeDetector strike detector.
     * @param bobValidator bob position validator.
     * @param thresholdSource source of the reach distance.
     * @param accentListener accentuation listener.
     * @param bellListener bell listener.
     */
    public AccenterController(MetronomeMechanics mechanics, StrikeDetector strikeDetector,
            BobPositionValidator bobValidator, ResponseCurve thresholdSource, AccentListener accentListener,
            BellListener bellListener)
    {
        this.mechanics = mechanics;
        this.strikeDetector = strikeDetector;
        this.bobValidator = bobValidator;
        this.thresholdSource = thresholdSource;
        this.accentListener = accentListener;
        this.bellListener = bellListener;
    }

    /**
     * Returns default value of accent.
     * @return default accent.
     */
    public static int getDefaultAccent()
    {
        return DEFAULT_ACCENT;
    }

    /** Resets controller to default state. */
    public void reset()
    {
    }

    /**
     * Проверяет, достигнута ли гиря по текущей координате касания.
     * @param x координата касания по оси X.
     * @param y координата касания по оси Y.
     * @param surfaceWidth ширина поверхности, к которой приведены координаты касания.
     * @param surfaceHeight высота поверхности, к которой приведены координаты касания.
     * @param modelViewProjection границы области видимости.
     * @return <code>true</code>, если гирю достигли, в противном случае - <code>false</code>.
     */
    public boolean isAccentReached(float x, float y, float surfaceWidth, float surfaceHeight,
            float[] modelViewProjection)
    {
        // Touch coordinates are mapped onto the scene before the hit test against the accenter.
        float originX = PositionMapper.mapX(x, surfaceWidth);
        float originY = PositionMapper.mapY(y, surfaceHeight);
        float center = relationToAccentShift(mechanics.getAccenterRelationShift());
        float distance = thresholdSource.getSlowResponse();
        boolean result = bobValidator.isAccenterReached(originX, originY, center, distance, modelViewProjection);
        return result;
    }

    /**
     * Рассчитывает и устанавливает значение акцентировки согласно текущему положению гири.
     */
    public void updateAccent()
    {
        // Snaps the accenter to the nearest accent position. Example: relation 0.6 gives
        // floor(0.6*4+0.5) = 2, which is accent 3 and relation 0.5.
        float oldRelation = mechanics.getAccenterRelationShift();
        int oldAccent = accentRelationToIndex(oldRelation);
        float newRelation = accentIndexToRelation(oldAccent);

        mechanics.setAccenter(newRelation, oldAccent);
        mechanics.setAccenterRelationShiftReal(newRelation);
        // Rings only if the snap moved the accenter by more than 0.009375 in relation, which is
        // 0.1875 in shift units after the ×20 scaling. A snap from 0.6 to 0.5 rings; a snap from
        // 0.505 to 0.5 does not.
        if (Math.abs(oldRelation - newRelation) > 0.009375f)
            bellListener.bell();
        // Always notifies, even when the accent did not change.
        accentListener.onAccentChanged(oldAccent);
    }

    /**
     * Handle сдвига гири.
     * @param originX x-координата начала сдвига гири.
     * @param originY y-координата начала сдвига гири.
     * @param terminalX x-координата конца сдвига гири.
     * @param terminalY y-координата конца сдвига гири.
     * @param surfaceWidth ширина поверхности, к которой приведены координаты пикселей.
     * @param surfaceHeight высота поверхности, к которой приведены координаты пикселей.
     * @param modelViewProjection границы области видимости.
     */
    public void handleSwing(
            float originX,
            float originY,
            float terminalX,
            float terminalY,
            float surfaceWidth,
            float surfaceHeight,
            float[] modelViewProjection)
    {
        float originPosX = PositionMapper.mapX(originX, surfaceWidth);
        float originPosY = PositionMapper.mapY(originY, surfaceHeight);
        float terminalPosX = PositionMapper.mapX(terminalX, surfaceWidth);
        float terminalPosY = PositionMapper.mapY(terminalY, surfaceHeight);
        float pixelShift;

        // If strike detection throws, the whole swing is dropped and no state changes.
        try
        {
            pixelShift = strikeDetector.detectShift(
                    originPosX, originPosY,
                    terminalPosX, terminalPosY);
        }
        catch (Exception e)
        {
            return;
        }

        // Divides by 20, the inverse of relationToAccentShift, so the shift converts back to
        // relation units. A shift of 4 adds 0.2. The real value is not clamped here and can leave
        // [0, 1].
        float newAccenterRelationShift =
                mechanics.getAccenterRelationShiftReal()
                        + pixelShift / 20.0f;
        mechanics.setAccenterRelationShiftReal(newAccenterRelationShift);

        float accenterShift = relationToAccentShift(newAccenterRelationShift);
        float distance = thresholdSource.getSlowResponse();
        boolean isBobReached = bobValidator.isAccenterReached(
                terminalPosX, terminalPosY,
                accenterShift, distance,
                modelViewProjection);
        // If the touch has left the accenter, only the real position has moved; the displayed
        // accenter and the accent stay as they were.
        if (!isBobReached)
            return;

        // accentRelationToIndex needs a value within [0, 1]. For example, 1.2 gives index
        // floor(1.2*4+0.5) = 5, which is past the end of ACCENT_VALUES.
        float strictAccenterRelationShift =
                FloatUtils.strict(newAccenterRelationShift, 0, 1);
        int accent = mechanics.getAccent();
        int newAccent = accentRelationToIndex(strictAccenterRelationShift);

        if (accent != newAccent)
        {
            float newAccenterRelation = accentIndexToRelation(newAccent);
            float accenterRelationShift = mechanics.getAccenterRelationShift();

            // A positive product means the displayed and the new positions lie on the same side of
            // the new accent's point, so the drag has not reached it yet and the old accent is
            // kept. Example: accent 2 (0.25) shown at 0.3 and dragged to 0.4 targets accent 3
            // (0.5). The product (0.5-0.3)*(0.5-0.4) = 0.02 is positive, so accent 2 stays. At 0.5
            // the product is 0 and the accent switches.
            if ((newAccenterRelation - accenterRelationShift) *
                    (newAccenterRelation - strictAccenterRelationShift) > 0)
                mechanics.setAccenter(strictAccenterRelationShift, accent);
            else
            {
                mechanics.setAccenter(strictAccenterRelationShift, newAccent);
                accentListener.onAccentChanged(newAccent);
                bellListener.bell();
            }
        }
        else
            mechanics.setAccenter(strictAccenterRelationShift, newAccent);
    }

    /**
     * Возвращает сдвиг акцентера, соответствующий его текущему относительному положению.
     * @return сдвиг акцентера.
     */
    public float getAccentRelation()
    {
        return relationToAccentShift(mechanics.getAccenterRelationShift());
    }

    /**
     * Converts accent index to accent relation value. This is a bijection of the set of numerators
     * of the accentuation to the range [0, 1].
     * @param accent value of accentuation.
     * @return the accent relation.
     */
    public static float accentIndexToRelation(int accent)
    {
        // Only values present in the sorted ACCENT_VALUES map into [0, 1]. For example, 3 is found
        // at index 2, giving 2/4 = 0.5. An absent value such as 5 makes binarySearch return -5,
        // giving -1.25.
        float result =
                (float) Arrays.binarySearch(ACCENT_VALUES, accent) /
                        (ACCENT_VALUES.length - 1);
        return result;
    }

    /**
     * Converts accent relation to accent value.
     * @param accentRelation accent relation in range [0, 1].
     * @return value of accentuation.
     */
    public static int accentRelationToIndex(float accentRelation)
    {
        // Rounds to the nearest of five positions spaced 0.25 apart, with halves rounding up:
        // 0.125 gives index 1, which is accent 2. Inputs below -0.125, or at 1.125 and above,
        // throw ArrayIndexOutOfBoundsException.
        int index = (int) Math.floor(
                accentRelation * (ACCENT_VALUES.length - 1) + 0.5f);
        return ACCENT_VALUES[index];
    }

    /**
     * Maps accent relation to accentuation shift.
     * @param accentRelation accent relation.
     * @return accentuation shift.
     */
    public static float relationToAccentShift(float accentRelation)
    {
        // Scale factor between relation and shift. handleSwing divides by the same 20, so the two
        // must be changed together.
        return accentRelation * 20.0f;
    }
}

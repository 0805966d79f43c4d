package unnamed;

import android.opengl.Matrix;

import com.callania.metronomewifi.metronome.Callback;
import com.callania.metronomewifi.metronome.MetronomeSkin;
import com.evnoza.arnold.framework.XYZ;
import com.evnoza.arnold.framework.gl.model.Group;
import com.evnoza.arnold.framework.gl.model.Mesh;
import com.evnoza.arnold.framework.gl.model.Model3D;
import com.evnoza.arnold.framework.gl.model.ModelUnit;

/**
 * Tells whether a touch reaches a part of the metronome. The parts are taken from the geometry
 * model of the callback (units named as in {@link MetronomeSkin}, vertices in body space), moved
 * the way the screen draws them; the touch, in normalized device coordinates, is taken back through
 * that model-view-projection onto the part's plane of the pendulum and compared there with the
 * part's bounding rectangle, so a slanted pendulum is reached only along itself.
 */
public class BobPositionValidator
{
    public final Callback callback;
    public final StrikeDetector locator;
    public final XYZ vertex;
    public final float[] partMatrix;

    /**
     * Bounds of the last tested part in its own space: minX, minY, maxX, maxY.
     */
    public final float[] bounds;

    /**
     * The touch on the last tested part's plane, in its own space: x, y.
     */
    public final float[] touch;

    public BobPositionValidator(Callback callback)
    {
        this.callback = callback;
        locator = new StrikeDetector();
        vertex = new XYZ();
        partMatrix = new float[16];
        bounds = new float[4];
        touch = new float[2];
    }

    /**
     * @param x           touch X in normalized device coordinates.
     * @param y           touch Y in normalized device coordinates.
     * @param phaseShift  slope of the pendulum, degrees about Z.
     * @param inclineMul  part of the full incline of the pendulum.
     * @param bobHeight   shift of the bob along the pendulum, model units.
     * @param matrix      model-view-projection matrix of the body.
     */
    public boolean isBobReached(float x, float y, float phaseShift, float inclineMul,
            float bobHeight, float[] matrix)
    {
        if (!setPendulumMatrix(phaseShift, inclineMul, matrix))
        {
            return false;
        }
        Matrix.translateM(partMatrix, 0, 0f, bobHeight, 0f);
        return isReached(MetronomeSkin.BOB_PARTS, x, y, 1f);
    }

    /**
     * @param center   shift of the accenter along X, model units.
     * @param distance reach: 1 tests the bounds themselves, 2 bounds of twice the size.
     */
    public boolean isAccenterReached(float x, float y, float center, float distance,
            float[] matrix)
    {
        if (matrix == null)
        {
            return false;
        }
        System.arraycopy(matrix, 0, partMatrix, 0, 16);
        Matrix.translateM(partMatrix, 0, center, 0f, 0f);
        return isReached(MetronomeSkin.ACCENTER_PARTS, x, y, distance);
    }

    /**
     * @param distance reach, as for {@link #isAccenterReached}.
     */
    public boolean isPendulumReached(float x, float y, float phaseShift, float inclineMul,
            float distance, float[] matrix)
    {
        if (!setPendulumMatrix(phaseShift, inclineMul, matrix))
        {
            return false;
        }
        return isReached(MetronomeSkin.PENDULUM_PARTS, x, y, distance);
    }

    /**
     * The pendulum turns about its pivot: slope about Z, then incline about X, as drawn.
     */
    public final boolean setPendulumMatrix(float phaseShift, float inclineMul, float[] matrix)
    {
        if (matrix == null)
        {
            return false;
        }
        System.arraycopy(matrix, 0, partMatrix, 0, 16);
        Matrix.translateM(partMatrix, 0,
                PhaseMapper.PIVOT_X, PhaseMapper.PIVOT_Y, PhaseMapper.PIVOT_Z);
        Matrix.rotateM(partMatrix, 0, phaseShift, 0f, 0f, 1f);
        Matrix.rotateM(partMatrix, 0, inclineMul * PhaseMapper.INCLINE_ANGLE, 1f, 0f, 0f);
        Matrix.translateM(partMatrix, 0,
                -PhaseMapper.PIVOT_X, -PhaseMapper.PIVOT_Y, -PhaseMapper.PIVOT_Z);
        return true;
    }

    /**
     * The bounds are widened about their centre by (distance - 1) times their smaller half side,
     * so a thin part gets about as much room across as along.
     *
     * @throws IllegalArgumentException if the touch cannot be taken back onto the part's plane.
     */
    public final boolean isReached(String[] partNames, float x, float y, float distance)
    {
        Model3D geometry = callback.getGeometry();
        if (geometry == null)
        {
            return false;
        }
        bounds[0] = Float.MAX_VALUE;
        bounds[1] = Float.MAX_VALUE;
        bounds[2] = -Float.MAX_VALUE;
        bounds[3] = -Float.MAX_VALUE;
        for (String name : partNames)
        {
            addBounds(geometry.findUnit(name));
        }
        if (bounds[0] > bounds[2])
        {
            return false;
        }
        locator.prepare(partMatrix);
        locator.locate(x, y, touch);
        float halfWidth = (bounds[2] - bounds[0]) / 2f;
        float halfHeight = (bounds[3] - bounds[1]) / 2f;
        float margin = Math.max(distance - 1f, 0f) * Math.min(halfWidth, halfHeight);
        return touch[0] >= bounds[0] - margin && touch[0] <= bounds[2] + margin
                && touch[1] >= bounds[1] - margin && touch[1] <= bounds[3] + margin;
    }

    public final void addBounds(ModelUnit unit)
    {
        if (unit instanceof Mesh)
        {
            Mesh mesh = (Mesh) unit;
            int count = mesh.getRawVerticesCount();
            for (int i = 0; i < count; i++)
            {
                mesh.getRawVertexCoordinates(i, vertex);
                bounds[0] = Math.min(bounds[0], vertex.x);
                bounds[1] = Math.min(bounds[1], vertex.y);
                bounds[2] = Math.max(bounds[2], vertex.x);
                bounds[3] = Math.max(bounds[3], vertex.y);
            }
        }
        if (unit instanceof Group)
        {
            for (ModelUnit part : ((Group) unit).parts_)
            {
                addBounds(part);
            }
        }
    }
}

package unnamed;

import com.evnoza.arnold.framework.gl.geometry.Retransformator;
import com.evnoza.arnold.framework.math.Vector3D;

/**
 * Maps touch points back into the model. A point in normalized device coordinates is a ray through
 * the model; it is cut with the plane of the pendulum (model z = {@link PhaseMapper#PIVOT_Z}),
 * which the accenter and the bob move parallel to.
 */
public class StrikeDetector
{
    public final Retransformator retransformator;
    public final Vector3D near;
    public final Vector3D far;
    public final float[] location;

    /**
     * Set by prepare; false while the matrix is missing or cannot be inverted.
     */
    public boolean prepared;

    public StrikeDetector()
    {
        retransformator = new Retransformator();
        near = new Vector3D();
        far = new Vector3D();
        location = new float[2];
        prepared = false;
    }

    /**
     * Takes the model-view-projection matrix of the model (column-major, as OpenGL gives it).
     */
    public void prepare(float[] matrix)
    {
        prepared = retransformator.prepare(matrix);
    }

    /**
     * Finds how far along the model's X axis a touch has moved.
     *
     * @return the X shift in model units between the two points (normalized device coordinates).
     * @throws IllegalArgumentException if no usable matrix has been prepared.
     */
    public float detectShift(float originX, float originY, float terminalX, float terminalY)
    {
        locate(originX, originY, location);
        float x0 = location[0];
        locate(terminalX, terminalY, location);
        return location[0] - x0;
    }

    /**
     * Finds the model point under a touch.
     *
     * @param x   X in normalized device coordinates.
     * @param y   Y in normalized device coordinates.
     * @param out receives the model X and Y on the pendulum plane.
     * @throws IllegalArgumentException if no usable matrix has been prepared or the plane is seen
     *                                  edge-on.
     */
    public void locate(float x, float y, float[] out)
    {
        if (!prepared)
        {
            throw new IllegalArgumentException("No projection prepared");
        }
        near.set(x, y, -1f);
        far.set(x, y, 1f);
        if (!retransformator.retransform(near) || !retransformator.retransform(far))
        {
            throw new IllegalArgumentException("Point at infinity");
        }
        float dz = far.z - near.z;
        if (Math.abs(dz) < 1e-6f)
        {
            throw new IllegalArgumentException("Plane seen edge-on");
        }
        float t = (PhaseMapper.PIVOT_Z - near.z) / dz;
        out[0] = near.x + t * (far.x - near.x);
        out[1] = near.y + t * (far.y - near.y);
    }
}

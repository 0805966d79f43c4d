package unnamed;

import com.evnoza.arnold.framework.math.matr.Matrices;

/**
 * Applies a transformation to a 4x4 matrix that acts on column vectors, the way the fixed GL
 * pipeline does: the given matrix is multiplied by the transformation on the right. Angles are in
 * degrees.
 */
public class MatrixTransforms {

    public static void translate(float[][] matrix, float x, float y, float z) {
        float[][] t = identity();
        t[0][3] = x;
        t[1][3] = y;
        t[2][3] = z;
        multiplyRight(matrix, t);
    }

    public static void rotateX(float[][] matrix, float degrees) {
        rotate(matrix, degrees, 1, 2);
    }

    public static void rotateY(float[][] matrix, float degrees) {
        rotate(matrix, degrees, 2, 0);
    }

    public static void rotateZ(float[][] matrix, float degrees) {
        rotate(matrix, degrees, 0, 1);
    }

    /**
     * Rotation in the plane of axes a and b, turning a towards b (Y to Z about X, Z to X about Y,
     * X to Y about Z).
     */
    private static void rotate(float[][] matrix, float degrees, int a, int b) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float[][] r = identity();
        r[a][a] = cos;
        r[a][b] = -sin;
        r[b][a] = sin;
        r[b][b] = cos;
        multiplyRight(matrix, r);
    }

    public static void scale(float[][] matrix, float x, float y, float z) {
        float[][] s = identity();
        s[0][0] = x;
        s[1][1] = y;
        s[2][2] = z;
        multiplyRight(matrix, s);
    }

    public static float[][] identity() {
        float[][] result = Matrices.createMatrix(4, 4);
        Matrices.makeIdentity(result);
        return result;
    }

    public static void multiplyRight(float[][] matrix, float[][] transform) {
        float[][] result = Matrices.createMatrix(4, 4);
        Matrices.multiply(matrix, transform, result);
        Matrices.copy(result, matrix);
    }
}

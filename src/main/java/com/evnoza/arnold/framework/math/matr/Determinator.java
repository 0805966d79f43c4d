/*
 * Computes determinants and signed cofactors recursively. Array input is wrapped in an
 * ArrayMatrix. Each cofactor step wraps the current view in a Minor that hides one row and one
 * column, so nested minors form a chain of views over the original array and no elements are
 * copied. Both wrapper kinds come from pools and go back after use, so repeated calls reuse
 * objects. The work grows factorially with the matrix size.
 */
package com.evnoza.arnold.framework.math.matr;

import com.evnoza.arnold.framework.utils.Pool;

/**
 * Expansion by complementary minors of the first column.
 */
public class Determinator {
    public static interface Matrix2 {
        public float get(int i, int j);

        public int rows();

        public int columns();
    }

    /**
     * Read-only view of another Matrix2 without one row and one column; Integer.MAX_VALUE in a
     * skip field means nothing is skipped on that axis.
     */
    public static class Minor implements Matrix2 {
        public Matrix2 matrix = null;
        public int skipRow = Integer.MAX_VALUE;
        public int skipCol = Integer.MAX_VALUE;

        public void setMatrix(Matrix2 matrix) {
            this.matrix = matrix;
        }

        public void setSkip(int skipRow, int skipCol) {
            this.skipRow = skipRow;
            this.skipCol = skipCol;
        }

        @Override
        public float get(int i, int j) {
            // Indices at or past the skipped one shift up by one: with skipRow 1, minor rows 0 and
            // 1 read rows 0 and 2 of the wrapped matrix.
            int ii = ((i >= skipRow) ? i + 1 : i);
            int jj = ((j >= skipCol) ? j + 1 : j);
            return matrix.get(ii, jj);
        }

        @Override
        public int rows() {
            if (skipRow != Integer.MAX_VALUE) {
                return matrix.rows() - 1;
            } else {
                return matrix.rows();
            }
        }

        @Override
        public int columns() {
            if (skipCol != Integer.MAX_VALUE) {
                return matrix.columns() - 1;
            } else {
                return matrix.columns();
            }
        }
    }

    public static class ArrayMatrix implements Matrix2 {

        public float[][] data = null;

        public void setData(float[][] data) {
            this.data = data;
        }

        @Override
        public int rows() {
            return data.length;
        }

        @Override
        public float get(int i, int j) {
            return data[i][j];
        }

        @Override
        public int columns() {
            if (data.length == 0) {
                return 0;
            }
            return data[0].length;
        }

    }

    /**
     * Wrapper pools; any object freed while a pool already holds its capacity is left for garbage
     * collection.
     */
    public final Pool<ArrayMatrix> matrixPool = new Pool<ArrayMatrix>(
            new Pool.PoolObjectFactory<ArrayMatrix>() {

                @Override
                public ArrayMatrix createObject() {
                    return new ArrayMatrix();
                }
            }, 1000);
    public final Pool<Minor> minorPool = new Pool<Minor>(new Pool.PoolObjectFactory<Minor>() {

        @Override
        public Minor createObject() {
            return new Minor();
        }
    }, 10000);

    /**
     * Recurses through signedCofactor, shrinking the view by one row and one column each time,
     * until a 1×1 view returns its single element.
     */
    public final float determinantOf(Matrix2 matrix) {
        int rows = matrix.rows();
        int columns = matrix.columns();
        // A 0×0 minor arises as the cofactor of a 1×1 matrix; returning 1 makes the inverse of
        // [[a]] come out as [[1/a]].
        if (rows == 0 && columns == 0) {
            return 1.0f;
        }
        if (rows == 1 && columns == 1) {
            return matrix.get(0, 0);
        } else {
            float result = 0.0f;
            for (int i = 0; i < rows; ++i) {
                // For [[a,b],[c,d]] this adds a·d and c·(−b), giving ad − bc.
                result += matrix.get(i, 0) * signedCofactor(matrix, i, 0);
            }
            return result;
        }
    }

    /**
     * Uses the same checks and pooling as determinant; i and j name the row and column deleted
     * before the determinant is taken.
     */
    public float cofactor(float[][] matrix, int i, int j, boolean optimize) {
        if (optimize && !isSquare(matrix)) {
            return 0.0f;
        }
        ArrayMatrix incoming = matrixPool.newObject();
        incoming.setData(matrix);
        float result = signedCofactor(incoming, i, j);
        matrixPool.free(incoming);
        return result;
    }

    /**
     * Builds the minor without row i and column j, takes its determinant, and negates the result
     * when i + j is odd.
     */
    public final float signedCofactor(Matrix2 matrix, int i, int j) {
        Minor minor = minorPool.newObject();
        minor.setMatrix(matrix);
        minor.setSkip(i, j);
        float result = determinantOf(minor);
        // The minor is no longer read at this point, and a reused Minor is re-aimed by setMatrix
        // and setSkip before its next use.
        minorPool.free(minor);
        if ((i + j) % 2 == 1) {
            result *= -1.0f;
        }
        return result;
    }

    public float determinant(float[][] matrix, boolean optimize) {
        // With optimize on, non-square or malformed input yields 0 instead of being expanded.
        if (optimize && !isSquare(matrix)) {
            return 0.0f;
        }
        ArrayMatrix incoming = matrixPool.newObject();
        incoming.setData(matrix);
        float result = determinantOf(incoming);
        matrixPool.free(incoming);
        return result;
    }

    /**
     * Requires a non-null array with at least one row, no null rows, and every row as long as the
     * row count.
     */
    public final boolean isSquare(float[][] matrix) {
        if (matrix == null) {
            return false;
        }
        if (matrix.length == 0) {
            return false;
        }
        for (int i = 0; i < matrix.length; ++i) {
            if (matrix[i] == null) {
                return false;
            }
            if (matrix[i].length != matrix.length) {
                return false;
            }
        }
        return true;
    }
}

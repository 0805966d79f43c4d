/*
 * Static dense-matrix helpers on float[][] arrays. Every loop runs over the dimensions of the
 * array being written, so the inputs must be at least that large. Callers allocate the results,
 * for example with createMatrix.
 */
package com.evnoza.arnold.framework.math.matr;

public class Matrices {

    public static void add(float[][] matrix1, float[][] matrix2, float[][] resultMatrix) {
        for (int i = 0; i < resultMatrix.length; ++i) {
            for (int j = 0; j < resultMatrix[i].length; ++j) {
                // Each element is read before the same position is written, so the result may be
                // one of the inputs.
                resultMatrix[i][j] = matrix1[i][j] + matrix2[i][j];
            }
        }
    }

    public static void copy(float[][] source, float[][] destination) {
        for (int i = 0; i < destination.length; ++i) {
            // Copies only as many entries as each destination row holds, so source rows may be
            // longer.
            System.arraycopy(source[i], 0, destination[i], 0, destination[i].length);
        }
    }

    public static float[][] createMatrix(int rowCount, int columnCount) {
        // Each row is a separate array, zero-filled by Java.
        float[][] result = new float[rowCount][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = new float[columnCount];
        }
        return result;
    }

    public static void makeIdentity(float[][] identity) {
        for (int i = 0; i < identity.length; ++i) {
            for (int j = 0; j < identity[i].length; ++j) {
                identity[i][j] = 0.0f;
            }
        }
        // The diagonal is set after every entry is cleared, so earlier contents never remain.
        for (int i = 0; i < identity.length; ++i) {
            identity[i][i] = 1.0f;
        }
    }

    public static void multiply(float number, float[][] matrix, float[][] resultMatrix) {
        for (int i = 0; i < resultMatrix.length; ++i) {
            for (int j = 0; j < resultMatrix[i].length; ++j) {
                resultMatrix[i][j] = matrix[i][j] * number;
            }
        }
    }

    public static float normQuadratic(float[][] matrix) {
        float sum = 0.0f;
        for (int i = 0; i < matrix.length; ++i) {
            for (int j = 0; j < matrix[i].length; ++j) {
                float value = matrix[i][j];
                sum += value * value;
            }
        }
        // Frobenius norm, the square root of the sum of squared entries; [[3,4]] gives 5.
        return (float) Math.sqrt(sum);
    }

    public static void sub(float[][] matrix1, float[][] matrix2, float[][] resultMatrix) {
        for (int i = 0; i < resultMatrix.length; ++i) {
            for (int j = 0; j < resultMatrix[i].length; ++j) {
                resultMatrix[i][j] = matrix1[i][j] - matrix2[i][j];
            }
        }
    }

    public static void transpose(float[][] matrix, float[][] resultMatrix) {
        for (int i = 0; i < resultMatrix.length; i++) {
            for (int j = 0; j < resultMatrix[i].length; j++) {
                // Reads matrix column by column, so an r×c result needs matrix to be at least c×r.
                resultMatrix[i][j] = matrix[j][i];
            }
        }
    }

    /**
     * The result must not be either input, because sums written early would overwrite entries
     * still to be read.
     */
    public static void multiply(float[][] matrix1, float[][] matrix2, float[][] resultMatrix) {
        for (int i = 0; i < resultMatrix.length; ++i) {
            for (int j = 0; j < resultMatrix[i].length; ++j) {
                resultMatrix[i][j] = 0.0f;
                // The inner dimension comes from the row length of matrix1.
                for (int k = 0; k < matrix1[i].length; ++k) {
                    resultMatrix[i][j] += matrix1[i][k] * matrix2[k][j];
                }
            }
        }
    }
}

/*
 * Base for matrix inverters: inverse optionally validates the shapes and then delegates to the
 * subclass's inversion, which writes into the caller's output array and reports success.
 */
package com.evnoza.arnold.framework.math.matr;

public abstract class MatrixInvertor {
    /**
     * Both arrays must be non-null, non-empty and square with equal row counts; a null row in
     * either one fails.
     */
    public final boolean areValid(float[][] matrix, float[][] invertedMatrix) {
        if (matrix == null || invertedMatrix == null) {
            return false;
        }
        if (matrix.length == 0) {
            return false;
        }
        if (invertedMatrix.length != matrix.length) {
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
        for (int i = 0; i < invertedMatrix.length; ++i) {
            if (invertedMatrix[i] == null) {
                return false;
            }
            if (invertedMatrix[i].length != invertedMatrix.length) {
                return false;
            }
        }
        return true;
    }

    public abstract boolean inversion(float[][] matrix, float[][] invertedMatrix, boolean optimize);

    public boolean inverse(float[][] matrix, float[][] invertedMatrix, boolean optimize) {
        // With optimize false no checks run, and malformed input reaches inversion unchanged.
        if (optimize && !areValid(matrix, invertedMatrix)) {
            return false;
        }
        return inversion(matrix, invertedMatrix, optimize);
    }
}

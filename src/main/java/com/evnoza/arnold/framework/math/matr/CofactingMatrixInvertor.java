/*
 * Inverts a square matrix by the adjugate formula: each output entry is a cofactor of the
 * transposed position, divided by the determinant, and the shared Determinator computes both.
 */
package com.evnoza.arnold.framework.math.matr;

public class CofactingMatrixInvertor extends MatrixInvertor {
    public Determinator determinator = new Determinator();

    @Override
    public boolean inversion(float[][] matrix, float[][] invertedMatrix, boolean optimize) {
        float determinant = determinator.determinant(matrix, optimize);
        // An exactly zero determinant returns false and leaves the output array untouched.
        if (determinant == 0) {
            return false;
        }
        int rows = invertedMatrix.length;
        int columns = invertedMatrix[0].length;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                // Swapping j and i transposes the cofactor matrix; for [[a,b],[c,d]], entry (0,1)
                // becomes −b/(ad − bc).
                invertedMatrix[i][j] = determinator.cofactor(matrix, j, i, optimize) / determinant;
            }
        }
        return true;
    }
}

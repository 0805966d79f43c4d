/*
 * Maps points back through the inverse of a given OpenGL matrix. prepare copies the flat
 * column-major matrix into a 4x4 array, inverts it and flattens the result into flatInverse.
 * retransform then applies that inverse with a perspective divide. After a failed prepare the
 * previous inverse stays in use. Before any successful prepare, flatInverse is all zeros, so
 * retransform returns false.
 */
package com.evnoza.arnold.framework.gl.geometry;

import com.evnoza.arnold.framework.math.Vector3D;
import com.evnoza.arnold.framework.math.matr.CofactingMatrixInvertor;
import com.evnoza.arnold.framework.math.matr.MatrixInvertor;

public class Retransformator {

  public final Transformator     transformator;
  public final MatrixInvertor    invertor;
  public final float[]           flatInverse;

  public final float[][]         matrix;
  public final float[][]         inverseMatrix;

  public Retransformator() {
    transformator   = new Transformator();
    invertor        = new CofactingMatrixInvertor();
    flatInverse     = new float[Parameters.OPEN_GL_MATRIX_ELEMENTS_COUNT];

    matrix          = new float[4][4];
    inverseMatrix   = new float[4][4];
  }

  // Flat arrays are column-major as in OpenGL
  public final void copyFlatToMatrix(float[] flat, float[][] matrix) {
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        // Gives matrix[row][column] = flat[row + column * 4], so flat index 1 lands at [1][0].
        matrix[x][y] = flat[x + y * 4];
      }
    }
  }

  public boolean prepare(float[] matrix) {
    if (null == matrix) return false;
    copyFlatToMatrix(matrix, this.matrix);
    if (!invertor.inverse(this.matrix, inverseMatrix, false)) return false;
    copyMatrixToFlat(inverseMatrix, flatInverse);
    return true;
  }

  public boolean retransform(Vector3D vector) {
    return transformator.transform(vector, flatInverse);
  }

  public final void copyMatrixToFlat(float[][] matrix, float[] flat) {
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        flat[x + y * 4] = matrix[x][y];
      }
    }
  }

}

/*
 * Multiplies a point in homogeneous form (x, y, z, 1) by a 4x4 column-major matrix and divides the
 * result by w, for both XYZ and Vector3D points. For example, an output of (4, 2, 6, 2) becomes
 * (2, 1, 3). Both overloads write the undivided x, y and z into the vector before checking w, so
 * after a false return for zero w the vector holds those raw values. Every call on one instance
 * shares the two 4-element scratch arrays.
 */
package com.evnoza.arnold.framework.gl.geometry;

import android.opengl.Matrix;

import com.evnoza.arnold.framework.XYZ;
import com.evnoza.arnold.framework.math.Vector3D;

public class Transformator {

  public final float[]     inputVector ;
  public final float[]     outputVector;

  public Transformator() {
    this.inputVector = new float[4];
    this.outputVector = new float[4];
  }

  public boolean transform(XYZ vector, float[] matrix) {
    if (null == matrix) return false;
    inputVector[0] = vector.x;
    inputVector[1] = vector.y;
    inputVector[2] = vector.z;
    inputVector[3] = 1f;
    Matrix.multiplyMV(outputVector, 0, matrix, 0, inputVector, 0);
    vector.x = outputVector[0];
    vector.y = outputVector[1];
    vector.z = outputVector[2];
    if (outputVector[3] == 0f) return false;
    vector.x /= outputVector[3];
    vector.y /= outputVector[3];
    vector.z /= outputVector[3];
    return true;
  }

  public boolean transform(Vector3D vector, float[] matrix) {
    if (null == matrix) return false;
    inputVector[0] = vector.getX();
    inputVector[1] = vector.getY();
    inputVector[2] = vector.getZ();
    inputVector[3] = 1f;
    Matrix.multiplyMV(outputVector, 0, matrix, 0, inputVector, 0);
    vector.setX(outputVector[0]);
    vector.setY(outputVector[1]);
    vector.setZ(outputVector[2]);
    if (outputVector[3] == 0f) return false;
    vector.mul(1f / outputVector[3]);
    return true;
  }

}

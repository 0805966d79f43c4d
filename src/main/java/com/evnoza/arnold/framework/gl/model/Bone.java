/*
 * Holds one bone's transform and link matrices, 16-float column-major arrays that start as
 * identity, and passes them with the bone number to OpenGLExt.glBone on each render. setMatrices
 * replaces both matrices together or neither. render first hands matrixModelView_ to the output's
 * getMatrixModelView, then passes that same array to glBone, so the bone is drawn with whatever
 * that call leaves in it. toString and formatMatrix print the two stored matrices row by row.
 */
package com.evnoza.arnold.framework.gl.model;

import android.support.annotation.NonNull;

import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.OpenGLOutput;
import com.evnoza.arnold.framework.gl.geometry.Parameters;
import com.evnoza.arnold.framework.utils.ArrayUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * <p>
 * Bone of a model. Keeps transform and transform link matrices and passes them to the renderer.
 * </p>
 */
public class Bone implements Serializable {

  //////////////////////////////////////////////////////////////////////////////
  ///////////////// Static fields and constants ////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  public static final String LINE_SEPARATOR                        = System.getProperty("line.separator");
  public static final long   serialVersionUID                      = 4693907765959211029L;

  //////////////////////////////////////////////////////////////////////////////
  ///////////////// Instance fields and constants //////////////////////
  //////////////////////////////////////////////////////////////////////////////

  public final String      name_;
  /**
   * Passed to glBone as its first argument to identify the bone.
   */
  public final int         number_;
  public final float[]     matrixTransform_;
  public final float[]     matrixTransformLink_;
  /**
   * Working array refreshed on each render rather than lasting state; identity until the first
   * render.
   */
  public final float[]     matrixModelView_;

  //////////////////////////////////////////////////////////////////////////////
  ///////////////// Constructors //////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  //----------------------------------------------------------------
  // Unique constructor
  //----------------------------------------------------------------
  public Bone(String name, int number) {
    this.name_ = name;
    this.number_ = number;
    this.matrixTransform_ = identityMatrix();
    this.matrixTransformLink_ = identityMatrix();
    this.matrixModelView_ = identityMatrix();
  }

  //////////////////////////////////////////////////////////////////////////////
  ///////////////// Instance methods & API ////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  //----------------------------------------------------------------
  // Sets transformation matrices for bone.
  //----------------------------------------------------------------
  public void setMatrices(float[] transform, float[] binding) {
    // If either array is null, neither matrix changes; otherwise each goes to ArrayUtils.copy for
    // 16 elements from offset 0.
    if (null == transform || null == binding) return;
    ArrayUtils.copy(transform, 0, matrixTransform_, 0, Parameters.OPEN_GL_MATRIX_ELEMENTS_COUNT);
    ArrayUtils.copy(binding, 0, matrixTransformLink_, 0, Parameters.OPEN_GL_MATRIX_ELEMENTS_COUNT);
  }

  //----------------------------------------------------------------
  // Returns human-readable representation of bone object.
  //----------------------------------------------------------------
  @NonNull
  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Bone name: ").append(name_).append(LINE_SEPARATOR);
    stringBuilder.append("Bone number: ").append(number_).append(LINE_SEPARATOR);
    stringBuilder.append("Transform matrix:").append(LINE_SEPARATOR);
    stringBuilder.append(formatMatrix(matrixTransform_, 4, 4));
    stringBuilder.append("Transform link matrix:").append(LINE_SEPARATOR);
    stringBuilder.append(formatMatrix(matrixTransformLink_, 4, 4));
    return stringBuilder.toString();
  }

  //----------------------------------------------------------------
  // Renders this bone
  //----------------------------------------------------------------
  public void render(OpenGLOutput output, OpenGLExt openGLExt) {
    // Must run before glBone so that the model-view array is current for this frame.
    output.getMatrixModelView(matrixModelView_);
    openGLExt.glBone(number_,
        matrixTransform_, 0,
        matrixTransformLink_, 0,
        matrixModelView_, 0);
  }

  public final float[] identityMatrix() {
    float[] matrix = new float[16];
    setIdentity(matrix);
    return matrix;
  }

  public final void setIdentity(float[] matrix) {
    Arrays.fill(matrix, 0);
    // Indices 0, 5, 10 and 15 form the diagonal in both row-major and column-major order, so the
    // result is identity either way.
    matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1f;
  }

  // Prints a column-major matrix row by row
  public final String formatMatrix(float[] matrix, int width, int height) {
    StringBuilder matrixStringBuilder = new StringBuilder();
    int j = 0;
    for (int i = 0, matrixSize = width * height; i < matrixSize; ++i) {
      // Formatted with the default locale, in 10-wide fields with 4 decimals.
      matrixStringBuilder.append(String.format(Locale.getDefault(), "%10.4f", matrix[j]));
      // j walks one row of the column-major array by stepping a full column each time.
      j += width;
      if (j < matrixSize) {
        matrixStringBuilder.append("\t");
      } else {
        // With a 4x4 matrix, j goes 0, 4, 8, 12 for the first row, then 16 - 16 + 1 = 1 starts the
        // second row at 1, 5, 9, 13.
        j = j - matrixSize + 1;
        matrixStringBuilder.append(LINE_SEPARATOR);
      }
    }
    return matrixStringBuilder.toString();
  }
}

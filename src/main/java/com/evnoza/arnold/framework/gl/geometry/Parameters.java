package com.evnoza.arnold.framework.gl.geometry;

/**
 * encapsulates general geometry package parameters
 */
public class Parameters {

  /**
   * A 4x4 matrix flattened into one array, as OpenGL matrices are passed.
   */
  public static final int OPEN_GL_MATRIX_ELEMENTS_COUNT = 16;

}

/*
 * Declares read-back methods, each filling a caller-supplied float array with one matrix.
 */
package com.evnoza.arnold.framework.gl;

public interface OpenGLOutput {
    void getMatrixProjection(float[] mProjectionMatrix);

    void getMatrixNormal(float[] mNormalMatrix);

    void getMatrixModelView(float[] mModelViewMatrix);

    void getMatrixModelViewProjection(float[] mMVPMatrix);
}

/*
 * Implements GLGraphics as a no-op: every void method has an empty body, and each of the three int
 * queries returns 0. The class has no fields, so calls share no state, need no order and never
 * throw on their own. Arguments, including buffers, arrays and pixmaps, are neither read nor kept,
 * and any out-array comes back unchanged.
 */
package unnamed;

import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.gl.Effect;
import com.evnoza.arnold.framework.gl.GLGraphics;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;

import java.nio.Buffer;

/**
 * Глушилка реализации интерфейса GLGraphics.
 */
public class NullGLGraphics implements GLGraphics {
    /**
     * Width is 0, so a caller computing an aspect ratio as width / height divides by zero: NaN for
     * 0f / 0f, an ArithmeticException for ints.
     */
    @Override
    public int getWidth() {
        return 0;
    }

    /**
     * Height is 0 as well, so the surface reads as zero by zero.
     */
    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void glViewport(int x, int y, int width, int height) {

    }

    @Override
    public void glActiveTexture(int texunit) {

    }

    @Override
    public void glBindTexture2D(int textureId) {

    }

    @Override
    public void glBlendFunc(OpenGL.Factor sfactor, OpenGL.Factor dfactor) {

    }

    /**
     * Bone transforms are dropped, and the offsets into location, rotation and scale are never
     * checked against the array lengths.
     */
    @Override
    public void glBone(int boneIndex, float[] location, int locationOffset, float[] rotation, int rotationOffset, float[] scale, int scaleOffset) {

    }

    @Override
    public void glBoneIdsPointer(int size, OpenGL.Type type, int stride, Buffer ptr) {

    }

    @Override
    public void glBoneWeightsPointer(int size, OpenGL.Type type, int stride, Buffer ptr) {

    }

    @Override
    public void glClear(OpenGL.BufferSet buffers) {

    }

    @Override
    public void glClearColor(float r, float g, float b, float a) {

    }

    @Override
    public void glColor4f(float r, float g, float b, float a) {

    }

    @Override
    public void glColorMaterial(OpenGL.Face face, OpenGL.MaterialParameter pname) {

    }

    @Override
    public void glColorPointer(int size, OpenGL.Type type, int stride, Buffer ptr) {

    }

    @Override
    public void glCullFace(OpenGL.Face mode) {

    }

    /**
     * No texture table exists, so deleting ids that were never generated raises no error.
     */
    @Override
    public void glDeleteTextures(int n, int[] textureIds, int offset) {

    }

    @Override
    public void glDisable(OpenGL.Cap cap) {

    }

    @Override
    public void glDisable(OpenGL.LightIndex lightIndex) {

    }

    @Override
    public void glDisable(OpenGL.LightingCap cap) {

    }

    @Override
    public void glDisable(OpenGLExt.CapExt capExt) {

    }

    @Override
    public void glDisableClientState(OpenGL.Array array) {

    }

    @Override
    public void glDisableClientState(OpenGLExt.ArrayExt arrayExt) {

    }

    @Override
    public void glDisableEffect() {

    }

    /**
     * First and count are ignored, so a count past the end of the bound arrays goes unnoticed
     * here.
     */
    @Override
    public void glDrawArrays(OpenGL.Primitive mode, int first, int count) {

    }

    @Override
    public void glDrawElements(OpenGL.Primitive mode, int count, OpenGL.Type type, Buffer indices) {

    }

    @Override
    public void glEffectParameter(int key, float value) {

    }

    @Override
    public void glEnable(OpenGL.Cap cap) {

    }

    @Override
    public void glEnable(OpenGL.LightIndex lightIndex) {

    }

    @Override
    public void glEnable(OpenGL.LightingCap cap) {

    }

    @Override
    public void glEnable(OpenGLExt.CapExt capExt) {

    }

    @Override
    public void glEnableClientState(OpenGL.Array array) {

    }

    @Override
    public void glEnableClientState(OpenGLExt.ArrayExt arrayExt) {

    }

    /**
     * The effect is not stored, so later glEffectParameter and glDisableEffect calls have nothing
     * to act on.
     */
    @Override
    public void glEnableEffect(Effect effect) {

    }

    @Override
    public void glFlush() {

    }

    @Override
    public void glFrontFace(OpenGL.Orientation mode) {

    }

    @Override
    public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {

    }

    /**
     * The textures array is left as is: with a fresh int[1], the caller reads id 0 back after this
     * call.
     */
    @Override
    public void glGenTextures(int n, int[] textures, int offset) {

    }

    /**
     * Returns 0, so a check such as 512 <= glGetMaxTextureSize() is false for every positive size.
     */
    @Override
    public int glGetMaxTextureSize() {
        return 0;
    }

    @Override
    public void glLightModelAmbient(float[] params, int offset) {

    }

    @Override
    public void glLightModelTwoSide(boolean twoSide) {

    }

    @Override
    public void glLightf(OpenGL.LightIndex lightIndex, OpenGL.LightParameter pname, float param) {

    }

    @Override
    public void glLightfv(OpenGL.LightIndex lightIndex, OpenGL.LightParameter pname, float[] params, int offset) {

    }

    @Override
    public void glLoadIdentity() {

    }

    @Override
    public void glMaterialbExt(OpenGL.Face face, OpenGLExt.MaterialParameterExt pname, boolean param) {

    }

    @Override
    public void glMaterialf(OpenGL.Face face, OpenGL.MaterialParameter pname, float param) {

    }

    @Override
    public void glMaterialfv(OpenGL.Face face, OpenGL.MaterialParameter pname, float[] params, int offset) {

    }

    @Override
    public void glMatrixMode(OpenGL.MatrixMode mode) {

    }

    @Override
    public void glNoisePatternScale(float scale) {

    }

    @Override
    public void glNoiseScale(float scale) {

    }

    @Override
    public void glNormalPointer(OpenGL.Type type, int stride, Buffer ptr) {

    }

    @Override
    public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {

    }

    /**
     * No matrix stack is kept, so a glPopMatrix without a matching glPushMatrix cannot underflow
     * here.
     */
    @Override
    public void glPopMatrix() {

    }

    @Override
    public void glPushMatrix() {

    }

    @Override
    public void glRotatef(float angle, float x, float y, float z) {

    }

    @Override
    public void glScalef(float x, float y, float z) {

    }

    @Override
    public void glTangentPointer(OpenGL.Type type, int stride, Buffer ptr) {

    }

    @Override
    public void glTex2DParameter(OpenGL.FilterType filter, OpenGL.FilterValue value) {

    }

    @Override
    public void glTexCoordPointer(int size, OpenGL.Type type, int stride, Buffer ptr) {

    }

    @Override
    public void glTextColor(float r, float g, float b, float a) {

    }

    @Override
    public void glTranslatef(float x, float y, float z) {

    }

    @Override
    public void glVertexPointer(int size, OpenGL.Type type, int stride, Buffer ptr) {

    }

    @Override
    public void gluLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {

    }

    @Override
    public void gluPerspective(float fovy, float aspect, float zNear, float zFar) {

    }

    /**
     * The matrix getters write nothing, so a fresh float[16] stays all zeros rather than becoming
     * the identity.
     */
    @Override
    public void getMatrixModelView(float[] mtx) {

    }

    @Override
    public void getMatrixNormal(float[] mtx) {

    }

    @Override
    public void getMatrixProjection(float[] mtx) {

    }

    @Override
    public void getMatrixModelViewProjection(float[] mtx) {

    }

    /**
     * The pixmap is neither read nor kept, so an upload at any level or border is dropped.
     */
    @Override
    public void texImage2D(int level, Pixmap pixmap, int border) {

    }
}

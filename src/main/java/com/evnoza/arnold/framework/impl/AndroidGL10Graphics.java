/*
 * Translates the framework's enum-based OpenGL calls into OpenGL ES 1.0 fixed-function calls on
 * the GL10 instance kept by the superclass in gl10_. Each to* helper maps one framework enum to
 * its GL10 constant with a switch, leaving 0 for any constant without a case. The overridden gl*
 * methods convert their arguments through these helpers before forwarding them. Operations with no
 * fixed-function counterpart here, such as matrix queries, effects, bones, tangents, extended
 * capabilities and noise settings, have empty bodies and change no GL state.
 */
package com.evnoza.arnold.framework.impl;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.gl.Effect;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

import unnamed.BitmapPixmap;

public class AndroidGL10Graphics extends AndroidGLGraphics {
    public AndroidGL10Graphics(GLSurfaceView view, GL10 gl10) {
        super(view, gl10);
    }

    /**
     * Leaves matrixOut untouched, as do the other getMatrix* methods below, so callers get back
     * whatever the array already held.
     */
    @Override
    public void getMatrixModelView(float[] matrixOut) {

    }

    @Override
    public void getMatrixNormal(float[] matrixOut) {

    }

    @Override
    public void getMatrixModelViewProjection(float[] matrixOut) {

    }

    @Override
    public void getMatrixProjection(float[] matrixOut) {

    }

    @Override
    public void glEnableEffect(Effect effect) {

    }

    @Override
    public void glDisableEffect() {

    }

    @Override
    public void glEffectParameter(int param, float value) {

    }

    @Override
    public void glMaterialbExt(OpenGL.Face face, OpenGLExt.MaterialParameterExt param, boolean value) {

    }

    /**
     * None of the arrays or offsets passed here are read or retained.
     */
    @Override
    public void glBone(int index, float[] position, int positionOffset, float[] rotation, int rotationOffset, float[] scale, int scaleOffset) {

    }

    @Override
    public void glBoneIdsPointer(int size, OpenGL.Type type, int stride, Buffer buffer) {

    }

    @Override
    public void glBoneWeightsPointer(int size, OpenGL.Type type, int stride, Buffer buffer) {

    }

    @Override
    public void glTangentPointer(OpenGL.Type type, int stride, Buffer pointer) {

    }

    @Override
    public void glTextColor(float r, float g, float b, float a) {

    }

    @Override
    public void glNoisePatternScale(float scale) {

    }

    @Override
    public void glNoiseScale(float scale) {

    }

    /**
     * Maps the four listed capabilities to GL10 constants; a null argument throws
     * NullPointerException from the switch, and any other constant yields 0, which glEnable and
     * glDisable below still forward to GL.
     */
    public final int toGlCap(OpenGL.Cap enable) {
        int result = 0;
        switch (enable) {
            case CULL_FACE:
                result = GL10.GL_CULL_FACE;
                break;
            case BLEND:
                result = GL10.GL_BLEND;
                break;
            case DEPTH_TEST:
                result = GL10.GL_DEPTH_TEST;
                break;
            case TEXTURE_2D:
                result = GL10.GL_TEXTURE_2D;
                break;
        }
        return result;
    }

    /**
     * Extended capabilities are ignored; only OpenGL.Cap, OpenGL.LightingCap and OpenGL.LightIndex
     * reach GL through the other glEnable and glDisable overloads.
     */
    @Override
    public void glEnable(OpenGLExt.CapExt enable) {

    }

    @Override
    public void glDisable(OpenGLExt.CapExt enable) {

    }

    /**
     * Lighting switches use their own enum, kept apart from OpenGL.Cap, and reach GL only through
     * the LightingCap overloads below.
     */
    public final int toGlLightingCap(OpenGL.LightingCap enable) {
        int result = 0;
        switch (enable) {
            case LIGHTING:
                result = GL10.GL_LIGHTING;
                break;
            case COLOR_MATERIAL:
                result = GL10.GL_COLOR_MATERIAL;
                break;
        }
        return result;
    }

    @Override
    public void glEnable(OpenGL.LightingCap enable) {
        int glCap = toGlLightingCap(enable);
        gl10_.glEnable(glCap);
    }

    @Override
    public void glDisable(OpenGL.LightingCap enable) {
        int glCap = toGlLightingCap(enable);
        gl10_.glDisable(glCap);
    }

    @Override
    public void glEnableClientState(OpenGLExt.ArrayExt array) {

    }

    @Override
    public void glDisableClientState(OpenGLExt.ArrayExt array) {

    }

    /**
     * Shared by glCullFace and both material setters, so the same Face value selects the culled
     * side in one and the affected side in the others.
     */
    public final int toGlFace(OpenGL.Face face) {
        int result = 0;
        switch (face) {
            case BACK:
                result = GL10.GL_BACK;
                break;
            case FRONT:
                result = GL10.GL_FRONT;
                break;
            case FRONT_AND_BACK:
                result = GL10.GL_FRONT_AND_BACK;
                break;
        }
        return result;
    }

    /**
     * Used only by glFrontFace; the chosen winding decides which triangles count as front-facing
     * when glCullFace discards faces.
     */
    public final int toGlOrientation(OpenGL.Orientation orientation) {
        int result = 0;
        switch (orientation) {
            case CLOCKWISE:
                result = GL10.GL_CW;
                break;
            case COUNTERCLOCKWISE:
                result = GL10.GL_CCW;
                break;
        }
        return result;
    }

    /**
     * Shared by the light enable overloads and by glLightf and glLightfv, so every light call
     * addresses the same fixed-function light slot, e.g. LIGHT_3 always becomes GL_LIGHT3.
     */
    public final int toGlLightIndex(OpenGL.LightIndex index) {
        int result = 0;
        switch (index) {
            case LIGHT_0:
                result = GL10.GL_LIGHT0;
                break;
            case LIGHT_1:
                result = GL10.GL_LIGHT1;
                break;
            case LIGHT_2:
                result = GL10.GL_LIGHT2;
                break;
            case LIGHT_3:
                result = GL10.GL_LIGHT3;
                break;
            case LIGHT_4:
                result = GL10.GL_LIGHT4;
                break;
            case LIGHT_5:
                result = GL10.GL_LIGHT5;
                break;
            case LIGHT_6:
                result = GL10.GL_LIGHT6;
                break;
            case LIGHT_7:
                result = GL10.GL_LIGHT7;
                break;
        }
        return result;
    }

    @Override
    public void glEnable(OpenGL.LightIndex index) {
        int glLight = toGlLightIndex(index);
        gl10_.glEnable(glLight);
    }

    @Override
    public void glDisable(OpenGL.LightIndex index) {
        int glLight = toGlLightIndex(index);
        gl10_.glDisable(glLight);
    }

    /**
     * Only triangle primitives are mapped; both glDrawArrays and glDrawElements go through this.
     */
    public final int toGlPrimitive(OpenGL.Primitive primitive) {
        int result = 0;
        switch (primitive) {
            case TRIANGLES:
                result = GL10.GL_TRIANGLES;
                break;
            case TRIANGLE_FAN:
                result = GL10.GL_TRIANGLE_FAN;
                break;
            case TRIANGLE_STRIP:
                result = GL10.GL_TRIANGLE_STRIP;
                break;
        }
        return result;
    }

    /**
     * Only the four alpha-based factors have cases; any other constant gives 0, the value GL
     * defines as GL_ZERO, so glBlendFunc would weight that side by zero.
     */
    public final int toGlFactor(OpenGL.Factor factor) {
        int result = 0;
        switch (factor) {
            case ONE_MINUS_DST_ALPHA:
                result = GL10.GL_ONE_MINUS_DST_ALPHA;
                break;
            case ONE_MINUS_SRC_ALPHA:
                result = GL10.GL_ONE_MINUS_SRC_ALPHA;
                break;
            case DST_ALPHA:
                result = GL10.GL_DST_ALPHA;
                break;
            case SRC_ALPHA:
                result = GL10.GL_SRC_ALPHA;
                break;
        }
        return result;
    }

    /**
     * Returns 0 for constants without a case, which glEnableClientState and glDisableClientState
     * use to skip the GL call.
     */
    public final int toGlArray(OpenGL.Array array) {
        int result = 0;
        switch (array) {
            case COLOR:
                result = GL10.GL_COLOR_ARRAY;
                break;
            case NORMAL:
                result = GL10.GL_NORMAL_ARRAY;
                break;
            case TEXTURE_COORD:
                result = GL10.GL_TEXTURE_COORD_ARRAY;
                break;
            case VERTEX:
                result = GL10.GL_VERTEX_ARRAY;
                break;
        }
        return result;
    }

    /**
     * Picks which filter glTex2DParameter sets; GL accepts the mipmap values from toGlFilterValue
     * only for the MIN filter, while MAG takes NEAREST or LINEAR.
     */
    public final int toGlFilterType(OpenGL.FilterType type) {
        int result = 0;
        switch (type) {
            case MAG:
                result = GL10.GL_TEXTURE_MAG_FILTER;
                break;
            case MIN:
                result = GL10.GL_TEXTURE_MIN_FILTER;
                break;
        }
        return result;
    }

    public final int toGlFilterValue(OpenGL.FilterValue value) {
        int result = 0;
        switch (value) {
            case NEAREST:
                result = GL10.GL_NEAREST;
                break;
            case LINEAR:
                result = GL10.GL_LINEAR;
                break;
            case NEAREST_MIP_MAP_NEAREST:
                result = GL10.GL_NEAREST_MIPMAP_NEAREST;
                break;
            case NEAREST_MIP_MAP_LINEAR:
                result = GL10.GL_NEAREST_MIPMAP_LINEAR;
                break;
            case LINEAR_MIP_MAP_NEAREST:
                result = GL10.GL_LINEAR_MIPMAP_NEAREST;
                break;
            case LINEAR_MIP_MAP_LINEAR:
                result = GL10.GL_LINEAR_MIPMAP_LINEAR;
                break;
        }
        return result;
    }

    /**
     * Shared by the four pointer setters and glDrawElements; for index buffers GL ES 1.0 takes
     * only the unsigned byte and unsigned short types.
     */
    public final int toGlType(OpenGL.Type type) {
        int result = 0;
        switch (type) {
            case BYTE:
                result = GL10.GL_BYTE;
                break;
            case FLOAT:
                result = GL10.GL_FLOAT;
                break;
            case SHORT:
                result = GL10.GL_SHORT;
                break;
            case UNSIGNED_BYTE:
                result = GL10.GL_UNSIGNED_BYTE;
                break;
            case UNSIGNED_SHORT:
                result = GL10.GL_UNSIGNED_SHORT;
                break;
        }
        return result;
    }

    /**
     * Light and material parameters share GL constants such as GL_AMBIENT; the GL call receiving
     * the value decides whether it applies to a light or a material.
     */
    public final int toGlLightParameter(OpenGL.LightParameter parameter) {
        int result = 0;
        switch (parameter) {
            case AMBIENT:
                result = GL10.GL_AMBIENT;
                break;
            case CONSTANT_ATTENUATION:
                result = GL10.GL_CONSTANT_ATTENUATION;
                break;
            case DIFFUSE:
                result = GL10.GL_DIFFUSE;
                break;
            case LINEAR_ATTENUATION:
                result = GL10.GL_LINEAR_ATTENUATION;
                break;
            case POSITION:
                result = GL10.GL_POSITION;
                break;
            case QUADRATIC_ATTENUATION:
                result = GL10.GL_QUADRATIC_ATTENUATION;
                break;
            case SPECULAR:
                result = GL10.GL_SPECULAR;
                break;
            case SPOT_CUTOFF:
                result = GL10.GL_SPOT_CUTOFF;
                break;
            case SPOT_DIRECTION:
                result = GL10.GL_SPOT_DIRECTION;
                break;
            case SPOT_EXPONENT:
                result = GL10.GL_SPOT_EXPONENT;
                break;
        }
        return result;
    }

    /**
     * Beyond the light colours this adds EMISSION, SHININESS and AMBIENT_AND_DIFFUSE, which sets
     * both colours with one call.
     */
    public final int toGlMaterialParameter(OpenGL.MaterialParameter param) {
        int result = 0;
        switch (param) {
            case AMBIENT:
                result = GL10.GL_AMBIENT;
                break;
            case DIFFUSE:
                result = GL10.GL_DIFFUSE;
                break;
            case EMISSION:
                result = GL10.GL_EMISSION;
                break;
            case SHININESS:
                result = GL10.GL_SHININESS;
                break;
            case SPECULAR:
                result = GL10.GL_SPECULAR;
                break;
            case AMBIENT_AND_DIFFUSE:
                result = GL10.GL_AMBIENT_AND_DIFFUSE;
                break;
        }
        return result;
    }

    /**
     * Texture unit constants are consecutive from GL_TEXTURE0, so id 0 selects GL_TEXTURE0 and id
     * 1 selects GL_TEXTURE1.
     */
    @Override
    public void glActiveTexture(int id) {
        gl10_.glActiveTexture(GL10.GL_TEXTURE0 + id);
    }

    /**
     * Binds to the 2D target of the currently active unit; later glTex2DParameter and texImage2D
     * calls act on this texture.
     */
    @Override
    public void glBindTexture2D(int texture) {
        gl10_.glBindTexture(GL10.GL_TEXTURE_2D, texture);
    }

    /**
     * Both factors go through toGlFactor, so SRC_ALPHA with ONE_MINUS_SRC_ALPHA gives the usual
     * alpha blend.
     */
    @Override
    public void glBlendFunc(OpenGL.Factor sfactor, OpenGL.Factor dfactor) {
        int src = toGlFactor(sfactor);
        int dst = toGlFactor(dfactor);
        gl10_.glBlendFunc(src, dst);
    }

    /**
     * COLOR_DEPTH ORs both bits so a single glClear wipes colour and depth; a constant without a
     * case issues no clear.
     */
    @Override
    public void glClear(OpenGL.BufferSet buffers) {
        switch (buffers) {
            case COLOR:
                gl10_.glClear(GL10.GL_COLOR_BUFFER_BIT);
                break;
            case COLOR_DEPTH:
                gl10_.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                break;
            case DEPTH:
                gl10_.glClear(GL10.GL_DEPTH_BUFFER_BIT);
                break;
        }
    }

    @Override
    public void glClearColor(float red, float green, float blue, float alpha) {
        gl10_.glClearColor(red, green, blue, alpha);
    }

    @Override
    public void glColor4f(float red, float green, float blue, float alpha) {
        gl10_.glColor4f(red, green, blue, alpha);
    }

    /**
     * Colour-material setup is not applied here, though enabling COLOR_MATERIAL through the
     * LightingCap overload of glEnable still reaches GL.
     */
    @Override
    public void glColorMaterial(OpenGL.Face face, OpenGL.MaterialParameter param) {

    }

    /**
     * size is components per colour and stride the byte gap between entries (0 when tightly
     * packed); GL reads the Buffer at draw time, so it must stay valid until then.
     */
    @Override
    public void glColorPointer(int size, OpenGL.Type type, int stride, Buffer pointer) {
        int glType = toGlType(type);
        gl10_.glColorPointer(size, glType, stride, pointer);
    }

    @Override
    public void glCullFace(OpenGL.Face face) {
        int glFace = toGlFace(face);
        gl10_.glCullFace(glFace);
    }

    @Override
    public void glDeleteTextures(int n, int[] textures, int offset) {
        gl10_.glDeleteTextures(n, textures, offset);
    }

    @Override
    public void glDisable(OpenGL.Cap cap) {
        int glCap = toGlCap(cap);
        gl10_.glDisable(glCap);
    }

    @Override
    public void glDisableClientState(OpenGL.Array array) {
        int glArray = toGlArray(array);
        if (glArray != 0) {
            gl10_.glDisableClientState(glArray);
        }
    }

    /**
     * first and count are in vertices, read from the arrays enabled through glEnableClientState.
     */
    @Override
    public void glDrawArrays(OpenGL.Primitive mode, int first, int count) {
        int glMode = toGlPrimitive(mode);
        gl10_.glDrawArrays(glMode, first, count);
    }

    @Override
    public void glDrawElements(OpenGL.Primitive mode, int count, OpenGL.Type type, Buffer indices) {
        int glMode = toGlPrimitive(mode);
        int glType = toGlType(type);
        // count is the number of indices read from the buffer, not the number of primitives.
        gl10_.glDrawElements(glMode, count, glType, indices);
    }

    @Override
    public void glEnable(OpenGL.Cap cap) {
        int glCap = toGlCap(cap);
        gl10_.glEnable(glCap);
    }

    @Override
    public void glEnableClientState(OpenGL.Array array) {
        int glArray = toGlArray(array);
        if (glArray != 0) {
            gl10_.glEnableClientState(glArray);
        }
    }

    @Override
    public void glFlush() {
        gl10_.glFlush();
    }

    @Override
    public void glFrontFace(OpenGL.Orientation mode) {
        int glMode = toGlOrientation(mode);
        gl10_.glFrontFace(glMode);
    }

    /**
     * Like glOrthof, this multiplies the current matrix, so callers select PROJECTION and call
     * glLoadIdentity first to get just this frustum.
     */
    @Override
    public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
        gl10_.glFrustumf(left, right, bottom, top, zNear, zFar);
    }

    /**
     * Writes n new texture names into textures from offset on; they hold no image until bound and
     * filled through texImage2D.
     */
    @Override
    public void glGenTextures(int n, int[] textures, int offset) {
        gl10_.glGenTextures(n, textures, offset);
    }

    /**
     * glGetIntegerv writes into an array, so a one-element array receives the single value, the
     * largest texture width or height GL accepts.
     */
    @Override
    public int glGetMaxTextureSize() {
        int[] glGetInts = new int[1];
        gl10_.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, glGetInts, 0);
        return glGetInts[0];
    }

    /**
     * params must hold four RGBA values starting at offset.
     */
    @Override
    public void glLightModelAmbient(float[] params, int offset) {
        gl10_.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, params, offset);
    }

    /**
     * GL reads any nonzero value as true, so 1 and 0 turn two-sided lighting on and off without
     * fixed-point conversion.
     */
    @Override
    public void glLightModelTwoSide(boolean value) {
        gl10_.glLightModelx(GL10.GL_LIGHT_MODEL_TWO_SIDE, value ? 1 : 0);
    }

    /**
     * Takes single-valued parameters such as the attenuation and spot values; vector ones like
     * POSITION or DIFFUSE go through glLightfv.
     */
    @Override
    public void glLightf(OpenGL.LightIndex light, OpenGL.LightParameter pname, float param) {
        int glLight = toGlLightIndex(light);
        int glParam = toGlLightParameter(pname);
        gl10_.glLightf(glLight, glParam, param);
    }

    /**
     * GL transforms POSITION by the modelview matrix current at this call, so where a light ends
     * up depends on whether it is set before or after the camera transform.
     */
    @Override
    public void glLightfv(OpenGL.LightIndex light, OpenGL.LightParameter pname, float[] params, int offset) {
        int glLight = toGlLightIndex(light);
        int glParam = toGlLightParameter(pname);
        gl10_.glLightfv(glLight, glParam, params, offset);
    }

    @Override
    public void glLoadIdentity() {
        gl10_.glLoadIdentity();
    }

    @Override
    public void glMaterialf(OpenGL.Face face, OpenGL.MaterialParameter param, float v) {
        int glFace = toGlFace(face);
        int glParameter = toGlMaterialParameter(param);
        gl10_.glMaterialf(glFace, glParameter, v);
    }

    @Override
    public void glMaterialfv(OpenGL.Face face, OpenGL.MaterialParameter param, float[] params, int offset) {
        int glFace = toGlFace(face);
        int glParam = toGlMaterialParameter(param);
        gl10_.glMaterialfv(glFace, glParam, params, offset);
    }

    /**
     * Later matrix calls such as glLoadIdentity, glPushMatrix, glRotatef and gluPerspective act on
     * the mode selected here; a constant without a case leaves the mode unchanged.
     */
    @Override
    public void glMatrixMode(OpenGL.MatrixMode mode) {
        switch (mode) {
            case MODEL_VIEW:
                gl10_.glMatrixMode(GL10.GL_MODELVIEW);
                break;
            case PROJECTION:
                gl10_.glMatrixMode(GL10.GL_PROJECTION);
                break;
        }
    }

    @Override
    public void glNormalPointer(OpenGL.Type type, int stride, Buffer pointer) {
        int glType = toGlType(type);
        gl10_.glNormalPointer(glType, stride, pointer);
    }

    @Override
    public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
        gl10_.glOrthof(left, right, bottom, top, zNear, zFar);
    }

    @Override
    public void glPopMatrix() {
        gl10_.glPopMatrix();
    }

    /**
     * Saves the current matrix of the selected mode; each push needs a matching glPopMatrix while
     * the same mode is selected.
     */
    @Override
    public void glPushMatrix() {
        gl10_.glPushMatrix();
    }

    @Override
    public void glRotatef(float angle, float x, float y, float z) {
        gl10_.glRotatef(angle, x, y, z);
    }

    @Override
    public void glScalef(float x, float y, float z) {
        gl10_.glScalef(x, y, z);
    }

    /**
     * GL constants such as GL_LINEAR lie well below 2^24, so passing them through the float
     * argument of glTexParameterf keeps them exact.
     */
    @Override
    public void glTex2DParameter(OpenGL.FilterType type, OpenGL.FilterValue value) {
        int glType = toGlFilterType(type);
        int glValue = toGlFilterValue(value);
        gl10_.glTexParameterf(GL10.GL_TEXTURE_2D, glType, glValue);
    }

    @Override
    public void glTexCoordPointer(int size, OpenGL.Type type, int stride, Buffer pointer) {
        int glType = toGlType(type);
        gl10_.glTexCoordPointer(size, glType, stride, pointer);
    }

    @Override
    public void glTranslatef(float x, float y, float z) {
        gl10_.glTranslatef(x, y, z);
    }

    @Override
    public void glVertexPointer(int size, OpenGL.Type type, int stride, Buffer pointer) {
        int glType = toGlType(type);
        gl10_.glVertexPointer(size, glType, stride, pointer);
    }

    @Override
    public void glViewport(int x, int y, int width, int height) {
        gl10_.glViewport(x, y, width, height);
    }

    /**
     * GLU multiplies the view transform onto the current matrix, so callers select MODEL_VIEW and
     * load identity first to get just the camera transform.
     */
    @Override
    public void gluLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        GLU.gluLookAt(gl10_, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /**
     * Builds the frustum from a vertical field of view in degrees and aspect = width / height,
     * e.g. 45 and 800 / 480 ≈ 1.67, then multiplies it onto the current matrix.
     */
    @Override
    public void gluPerspective(float fovy, float aspect, float zNear, float zFar) {
        GLU.gluPerspective(gl10_, fovy, aspect, zNear, zFar);
    }

    /**
     * Any Pixmap other than BitmapPixmap makes the cast throw ClassCastException. GLUtils derives
     * format and type from the bitmap and uploads into the texture bound to GL_TEXTURE_2D on the
     * active unit, so glBindTexture2D must come first.
     */
    @Override
    public void texImage2D(int level, Pixmap pixmap, int border) {
        BitmapPixmap bitmapPixmap = (BitmapPixmap)pixmap;
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmapPixmap.bitmap, border);
    }
}

/*
 * Declares an OpenGL-style call interface that takes typed enums where raw integer constants would
 * otherwise go, so each call accepts only values of the right kind. Vertices drives the
 * client-state, pointer and draw calls: glEnableClientState, then one pointer call per attribute,
 * then glDrawElements or glDrawArrays, then glDisableClientState. SpriteBatcher reaches the same
 * calls through Vertices. The nested enums give the allowed values for each parameter kind. The
 * two nested classes are plain holders of public fields. Shader-specific or bone-related calls
 * live in OpenGLExt, and matrix read-back lives in OpenGLOutput.
 */
package com.evnoza.arnold.framework.gl;

import java.nio.Buffer;

public interface OpenGL {
    void glBindTexture2D(int texture);

    /**
     * Takes a single BufferSet value. Because enums cannot be OR-ed together like bit flags,
     * clearing colour and depth at once uses the combined COLOR_DEPTH value.
     */
    void glClear(BufferSet buffers);

    void glClearColor(float r, float g, float b, float a);

    void glColor4f(float r, float g, float b, float a);

    /**
     * Vertices.bind calls this with size COLOR_COMPONENTS_COUNT (4), FLOAT, its shared stride in
     * bytes, and the vertex buffer positioned at the colour offset.
     */
    void glColorPointer(int size, Type type, int stride, Buffer pointer);

    void glDrawArrays(Primitive mode, int first, int count);

    /**
     * Vertices.draw always passes UNSIGNED_SHORT here, with its ShortBuffer of indices positioned
     * at the requested offset, and count is a number of indices.
     */
    void glDrawElements(Primitive mode, int count, Type type, Buffer indices);

    /**
     * glEnable and glDisable are overloaded on Cap, LightingCap and LightIndex, so the argument's
     * enum type picks the overload. The text capability is on OpenGLExt instead.
     */
    void glEnable(Cap cap);

    void glDisable(Cap cap);

    void glEnableClientState(Array array);

    void glDisableClientState(Array array);

    void glFrustumf(float left, float right,
             float bottom, float top,
             float zNear, float zFar);

    void glGenTextures(int n, int[] textures, int offset);

    void glDeleteTextures(int n, int[] textures, int offset);

    int glGetMaxTextureSize();

    void glLoadIdentity();

    void glMatrixMode(MatrixMode mode);

    void glOrthof(float left, float right,
             float bottom, float top,
             float near, float far);

    void glPopMatrix();

    void glPushMatrix();

    void glRotatef(float angle, float x, float y, float z);

    void glScalef(float x, float y, float z);

    void glTranslatef(float x, float y, float z);

    void glVertexPointer(int size, Type type, int stride, Buffer pointer);

    void glLightModelAmbient(float[] params, int offset);

    void glLightModelTwoSide(boolean enable);

    void glViewport(int x, int y, int width, int height);

    void gluLookAt(float eyeX, float eyeY, float eyeZ,
                       float centerX, float centerY, float centerZ,
                       float upX, float upY, float upZ);

    void gluPerspective(float fovy, float aspect, float zNear, float zFar);

    void glTexCoordPointer(int size, Type type, int stride, Buffer pointer);

    /**
     * Unlike the other pointer calls, this one has no size parameter. Vertices reserves
     * NORMAL_DIMENSIONS_COUNT (3) floats for each normal.
     */
    void glNormalPointer(Type type, int stride, Buffer pointer);

    void glMaterialf(Face face, MaterialParameter pname, float param);

    void glMaterialfv(Face face, MaterialParameter pname, float[] params, int offset);

    void glEnable(LightingCap cap);

    void glDisable(LightingCap cap);

    void glTex2DParameter(FilterType pname, FilterValue param);

    void glActiveTexture(int texture);

    void glColorMaterial(Face face, MaterialParameter mode);

    void glEnable(LightIndex i);

    void glDisable(LightIndex i);

    void glLightf(LightIndex i, LightParameter pname, float param);

    void glLightfv(LightIndex i, LightParameter pname, float[] params, int offset);

    void glFrontFace(Orientation mode);

    void glCullFace(Face mode);

    /**
     * Follows the same form as glNormalPointer, with no size parameter. Vertices reserves
     * TANGENT_DIMENSIONS_COUNT (3) floats for each tangent.
     */
    void glTangentPointer(Type type, int stride, Buffer pointer);

    void glBlendFunc(Factor sfactor, Factor dfactor);

    void glFlush();

    /**
     * COLOR_DEPTH stands in for the bitwise combination of the other two values.
     */
    enum BufferSet {
        COLOR,
        DEPTH,
        COLOR_DEPTH
    }

    enum MatrixMode {
        MODEL_VIEW,
        PROJECTION
    }

    enum Primitive {
        TRIANGLES,
        TRIANGLE_STRIP,
        TRIANGLE_FAN
    }

    enum Cap {
        DEPTH_TEST,
        CULL_FACE,
        TEXTURE_2D,
        BLEND
    }

    enum Array {
        VERTEX,
        COLOR,
        TEXTURE_COORD,
        NORMAL,
        TANGENT
    }

    /**
     * Vertices passes FLOAT for every attribute, even bone ids. Its IntBuffer holds raw float
     * bits, so every component really is a 32-bit float.
     */
    enum Type {
        BYTE,
        UNSIGNED_BYTE,
        SHORT,
        UNSIGNED_SHORT,
        FLOAT
    }

    enum FilterType {
        MIN,
        MAG
    }

    enum FilterValue {
        NEAREST,
        LINEAR,
        NEAREST_MIP_MAP_NEAREST,
        NEAREST_MIP_MAP_LINEAR,
        LINEAR_MIP_MAP_NEAREST,
        LINEAR_MIP_MAP_LINEAR
    }

    enum Orientation {
        CLOCKWISE,
        COUNTERCLOCKWISE
    }

    enum Face {
        FRONT,
        BACK,
        FRONT_AND_BACK
    }

    /**
     * Shared by glMaterialf, glMaterialfv and glColorMaterial. Boolean material switches are in
     * OpenGLExt.MaterialParameterExt.
     */
    enum MaterialParameter {
        AMBIENT,
        DIFFUSE,
        SPECULAR,
        EMISSION,
        SHININESS,
        BUMPING,
        AMBIENT_AND_DIFFUSE
    }


    enum LightingCap {
        LIGHTING,
        COLOR_MATERIAL
    }

    /**
     * Eight light slots, LIGHT_0 to LIGHT_7. They are used with the glEnable and glDisable
     * overloads and with glLightf and glLightfv.
     */
    enum LightIndex {
        LIGHT_0,
        LIGHT_1,
        LIGHT_2,
        LIGHT_3,
        LIGHT_4,
        LIGHT_5,
        LIGHT_6,
        LIGHT_7
    }

    enum Factor {
        SRC_ALPHA,
        DST_ALPHA,
        ONE_MINUS_SRC_ALPHA,
        ONE_MINUS_DST_ALPHA
    }

    /**
     * Covers both vector parameters such as POSITION and SPOT_DIRECTION and scalar ones such as
     * SPOT_CUTOFF and the three attenuation factors. Which of glLightf or glLightfv applies
     * depends on the parameter.
     */
    enum LightParameter {
        AMBIENT,
        DIFFUSE,
        SPECULAR,
        POSITION,
        SPOT_DIRECTION,
        SPOT_CUTOFF,
        SPOT_EXPONENT,
        CONSTANT_ATTENUATION,
        LINEAR_ATTENUATION,
        QUADRATIC_ATTENUATION
    }

    /**
     * A mutable holder of public fields, one per shader variable name. Nothing here assigns them,
     * so each field is null until some caller fills it.
     */
    class ShadersVariablesNames {
        public String MVPMatrix;
        public String ModelViewMatrix;
        public String ProjectionMatrix;
        public String NormalMatrix;
        public String AttributePosition;
        public String AttributeTexCoords;
        public String AttributeNormal;
        public String AttributeTangent;
        public String AttributeColor;
        public String Color;
        public String HasColor;
        public String HasNormal;
        public String HasTexCoords;
        public String HasTangent;
        public String Lights;
        public String LightEnable;
        public String LightPosition;
        public String LightSpecular;
        public String LightDiffuse;
        public String LightAmbient;
        public String LightSpotDirection;
        public String LightSpotExponent;
        public String LightSpotCutoff;
        public String LightConstantAttenuation;
        public String LightLinearAttenuation;
        public String LightQuadraticAttenuation;
        public String LightModelTwoSideEnable;
        public String LightingEnable;
        public String AmbientLightColor;
        public String MaterialFront;
        public String MaterialBack;
        public String MaterialAmbient;
        public String MaterialDiffuse;
        public String MaterialSpecular;
        public String MaterialShininess;
        public String MaterialEmission;
        public String MaterialHasDiffuseMap;
        public String MaterialHasAmbientMap;
        public String MaterialHasOpacityMap;
        public String MaterialHasBumpMap;
        public String MaterialFrontDiffuseMap;
        public String MaterialFrontAmbientMap;
        public String MaterialFrontOpacityMap;
        public String MaterialFrontBumpMap;
        public String MaterialBumping;
    }

    /**
     * Public int fields with no initialisers. Each reads 0 until a caller assigns it.
     */
    class ShadersParameters {
        public int TextureImageUnitsCount;
        public int VaryingVectorsCount;
        public int VertexAttributesCount;
        public int FragmentUniformVectorsCount;
        public int VertexUniformVectorsCount;
        public int VertexTextureImageUnitsCount;
    }

    /**
     * Four distinct slot numbers, 0 to 3, one for each of the ambient, diffuse, opacity and bump
     * front-material maps.
     */
    int MATERIAL_FRONT_AMBIENT_MAP_NUMBER = 0;
    int MATERIAL_FRONT_DIFFUSE_MAP_NUMBER = 1;
    int MATERIAL_FRONT_OPACITY_MAP_NUMBER = 2;
    int MATERIAL_FRONT_BUMP_MAP_NUMBER = 3;
}

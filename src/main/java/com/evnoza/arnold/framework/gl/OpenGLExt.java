/*
 * Adds calls beyond the core OpenGL interface: skeletal bones, text drawing, effects, noise scales
 * and boolean material flags. Its own enums are named CapExt, ArrayExt and MaterialParameterExt so
 * they sit alongside the overloads of the same names in OpenGL. Vertices.bind and Vertices.unbind
 * call the BONE_IDS and BONE_WEIGHTS client-state and pointer methods only when a Vertices has
 * those attributes.
 */
package com.evnoza.arnold.framework.gl;

import java.nio.Buffer;

public interface OpenGLExt {
    void glDisableEffect();

    void glDisableClientState(ArrayExt array);

    void glDisable(CapExt cap);

    /**
     * Each of rotation, translation and scale comes with its own offset, so one bone's values can
     * be read from inside larger shared arrays.
     */
    void glBone(int number, float[] rotation, int rotationOffset,
                float[] translation, int translationOffset, float[] scale, int scaleOffset);

    void glEnableClientState(ArrayExt array);

    void glEnable(CapExt cap);

    /**
     * Vertices calls this with size MAX_BONES_PER_VERTEX (4) and FLOAT, because bone ids are
     * stored as float bits like the other components.
     */
    void glBoneIdsPointer(int size, OpenGL.Type type, int stride, Buffer pointer);

    void glBoneWeightsPointer(int size, OpenGL.Type type, int stride, Buffer pointer);

    void glTextColor(float x, float y, float z, float a);

    void glEnableEffect(Effect effect);

    void glEffectParameter(int number, float f);

    void glNoiseScale(float x);

    void glNoisePatternScale(float x);

    void glMaterialbExt(OpenGL.Face face, MaterialParameterExt pname, boolean param);

    /**
     * Separate from OpenGL.ShadersVariablesNames despite the same simple name, so refer to it as
     * OpenGLExt.ShadersVariablesNames. Every field is null until assigned.
     */
    class ShadersVariablesNames {
        public String Bones;
        public String AttributeBoneIds;
        public String AttributeBoneWeights;
        public String HasBoneIds;
        public String HasBoneWeights;
        public String BoneNormals;
        public String DrawText;
        public String TextColor;
        public String MaterialFrontDiffuseEffect;
        public String MaterialFrontAmbientEffect;
        public String MaterialFrontOpacityEffect;
        public String MaterialFrontBumpEffect;
        public String EffectParameters;
        public String NoiseScale;
        public String NoisePatternScale;
        public String MaterialUseDiffuseAsAmbient;
        public String MaterialUseDiffuseAsBump;
    }

    enum CapExt {
        TEXT
    }

    enum ArrayExt {
        BONE_IDS,
        BONE_WEIGHTS
    }

    enum MaterialParameterExt {
        USE_DIFFUSE_AS_AMBIENT,
        USE_DIFFUSE_AS_BUMP
    }
}

/*
 * Stores a named, levelled unit's translation, rotation and scaling, and draws it through a
 * fixed-function GL matrix stack. render runs two passes. Each pass pushes a matrix, adds any
 * animation-interpolated offsets to the stored transform and applies it (unless the unit is
 * already transformed permanently), draws an attached bone when output and gles are present, calls
 * the subclass hook rendering, then pops. transformPermanently hands a combined matrix to the
 * subclass through permanentTransformation, resets the stored transform and marks the unit so
 * later passes skip applyTransform. translate, rotate and scale share the xyz_ scratch vector,
 * each overwriting it.
 */
package com.evnoza.arnold.framework.gl.model;

import android.support.annotation.NonNull;

import com.evnoza.arnold.framework.XYZ;
import com.evnoza.arnold.framework.gl.Material;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.OpenGLOutput;
import com.evnoza.arnold.framework.math.matr.Matrices;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.MatrixTransforms;

/**
 * Model unit with a name, a level and its own transformation,
 * and operations on it.
 */

public abstract class ModelUnit
        implements Renderable, Skippable, Serializable {
    public static final long serialVersionUID = -3130884101533761650L;
    /**
     * Placeholder unit with an empty name and level 0 whose hooks do nothing; rendering it still
     * pushes and pops a matrix and applies its transform.
     */
    public static ModelUnit EMPTY_UNIT = new ModelUnit("", 0) {
        public static final long serialVersionUID = 8926023382296890127L;

        @Override
        public void init(List<Material> materials) {
            // Nothing to do here
        }

        @Override
        public void permanentTransformation(float[][] matrix) {
            // Nothing to do here
        }

        @Override
        public void rendering(OpenGL openGL, OpenGLExt gles, OpenGLOutput output, float time, int pass) {
            // Nothing to do here
        }

        @Override
        public void skippingRawData() {
            // Nothing to do here
        }
    };
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Three-element x, y, z arrays; the references are final but the contents change through the
     * setters and setDefaults.
     */
    public final float[] translation_;
    public final float[] rotation_;
    public final float[] scaling_;
    public final String name_;
    public final int level_;
    /**
     * Scratch vector that animation interpolation fills in translate, rotate and scale; each of
     * those calls overwrites the previous values.
     */
    public final XYZ xyz_;
    /**
     * Set only by transformPermanently; resetTransform leaves it unchanged.
     */
    public boolean transformedPermanently_;
    public Bone bone_;
    public Animation animation_;
    /**
     * The arrays must exist before setDefaults runs, because it fills them in place; scaling
     * starts at 1, the rest at 0.
     */
    public ModelUnit(String name, int level) {
        this.name_ = name;
        this.level_ = level;
        translation_ = new float[3];
        rotation_ = new float[3];
        scaling_ = new float[3];
        transformedPermanently_ = false;
        animation_ = null;
        bone_ = null;
        xyz_ = new XYZ();
        setDefaults();
    }

    public void setRotation(float x, float y, float z) {
        rotation_[0] = x;
        rotation_[1] = y;
        rotation_[2] = z;
    }

    public void setScaling(float x, float y, float z) {
        scaling_[0] = x;
        scaling_[1] = y;
        scaling_[2] = z;
    }

    public void setTranslation(float x, float y, float z) {
        translation_[0] = x;
        translation_[1] = y;
        translation_[2] = z;
    }

    abstract public void init(List<Material> materials);

    abstract public void permanentTransformation(float[][] matrix);

    /**
     * Restores zero translation and rotation and unit scale, but keeps the bone, the animation and
     * the permanent flag.
     */
    public final void resetTransform() {
        setDefaults();
    }

    public int getLevel() {
        return level_;
    }

    public String getName() {
        return name_;
    }

    @Override
    public void render(OpenGL openGL, OpenGLExt gles) {
        // With a null output and time 0 the bone is never drawn, since transformAndRender requires
        // a non-null output for that.
        render(openGL, gles, null, 0);
    }

    @Override
    public void render(OpenGL openGL, OpenGLExt gles, OpenGLOutput output, float time) {
        // Passes 0 and 1 each repeat the full transform, and the subclass receives the pass index
        // in rendering.
        for (int i = 0; i < 2; i++) {
            transformAndRender(openGL, gles, output, time, i);
        }
    }

    @Override
    public void skipRawData() {
        skippingRawData();
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Unit name: ").append(name_).append(LINE_SEPARATOR);
        sb.append("Translation:").append(LINE_SEPARATOR);
        sb.append(formatVector(translation_));
        sb.append("Rotation:").append(LINE_SEPARATOR);
        sb.append(formatVector(rotation_));
        sb.append("Scaling:").append(LINE_SEPARATOR);
        sb.append(formatVector(scaling_));
        sb.append("Transformed permanently: ").append(transformedPermanently_).append(LINE_SEPARATOR);
        if (bone_ != null) {
            sb.append("Bone:").append(LINE_SEPARATOR);
            sb.append(bone_);
        } else {
            sb.append("This unit does not move bone").append(LINE_SEPARATOR);
        }
        if (animation_ != null) {
            sb.append("Animation:").append(LINE_SEPARATOR);
            sb.append(animation_);
        } else {
            sb.append("This unit does not have animation").append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    abstract public void rendering(OpenGL openGL, OpenGLExt gles, OpenGLOutput output, float time, int pass);

    /**
     * The push/pop pair keeps this unit's transform from reaching whatever is drawn after it; the
     * transform comes first so that the bone and the subclass geometry are both drawn in the
     * unit's space.
     */
    public void transformAndRender(OpenGL openGL, OpenGLExt gles, OpenGLOutput output, float time, int pass) {
        openGL.glPushMatrix();
        if (!transformedPermanently_) {
            applyTransform(openGL, time);
        }
        if (bone_ != null && output != null && gles != null) {
            bone_.render(output, gles);
        }
        rendering(openGL, gles, output, time, pass);
        openGL.glPopMatrix();
    }

    abstract public void skippingRawData();

    /**
     * The guard makes repeat calls no-ops. Matrices.multiply writes matrix combined with the
     * unit's own transform into a fresh 4x4, which the subclass applies. The reset then makes
     * getTransformMatrix return identity. For example, translation (1,0,0) with an identity matrix
     * hands over a translation by 1, and translation_ becomes (0,0,0).
     */
    public final void transformPermanently(float[][] matrix) {
        if (!transformedPermanently_) {
            float[][] transform = getTransformMatrix();
            float[][] result = Matrices.createMatrix(4, 4);
            Matrices.multiply(matrix, transform, result);
            permanentTransformation(result);
            resetTransform();
            transformedPermanently_ = true;
        }
    }

    public Animation getAnimation() {
        return animation_;
    }

    /**
     * Builds the matrix in the same order as applyTransform's GL calls (translate, then rotate Z,
     * Y, X, then scale), so it matches an unanimated render.
     */
    public final float[][] getTransformMatrix() {
        float[][] transformMatrix = Matrices.createMatrix(4, 4);
        Matrices.makeIdentity(transformMatrix);
        MatrixTransforms.translate(transformMatrix, translation_[0], translation_[1], translation_[2]);
        MatrixTransforms.rotateZ(transformMatrix, rotation_[2]);
        MatrixTransforms.rotateY(transformMatrix, rotation_[1]);
        MatrixTransforms.rotateX(transformMatrix, rotation_[0]);
        MatrixTransforms.scale(transformMatrix, scaling_[0], scaling_[1], scaling_[2]);
        return transformMatrix;
    }

    /**
     * Each GL call multiplies onto the current matrix, so scaling acts on vertices first and
     * translation last.
     */
    public final void applyTransform(OpenGL openGL, float time) {
        translate(openGL, time);
        rotate(openGL, time);
        scale(openGL, time);
    }

    public void setAnimation(Animation animation) {
        this.animation_ = animation;
    }

    public void setBone(Bone bone) {
        this.bone_ = bone;
    }

    public final void translate(OpenGL openGL, float time) {
        // Without an animation, or when interpolation reports false, the offset falls back to
        // zero. For example, translation (1,2,3) plus an interpolated (0.5,0,0) gives
        // glTranslatef(1.5, 2, 3).
        if (animation_ == null || !animation_.interpolateTranslation(time, xyz_)) {
            xyz_.x = 0.0F;
            xyz_.y = 0.0F;
            xyz_.z = 0.0F;
        }
        openGL.glTranslatef(translation_[0] + xyz_.x, translation_[1] + xyz_.y, translation_[2] + xyz_.z);
    }

    public final void rotate(OpenGL openGL, float time) {
        // Angles are in degrees, as glRotatef expects; each axis gets its stored angle plus the
        // interpolated one, applied Z, then Y, then X.
        if (animation_ == null || !animation_.interpolateRotation(time, xyz_)) {
            xyz_.x = 0.0F;
            xyz_.y = 0.0F;
            xyz_.z = 0.0F;
        }
        openGL.glRotatef(rotation_[2] + xyz_.z, 0.0F, 0.0F, 1.0F);
        openGL.glRotatef(rotation_[1] + xyz_.y, 0.0F, 1.0F, 0.0F);
        openGL.glRotatef(rotation_[0] + xyz_.x, 1.0F, 0.0F, 0.0F);
    }

    public final void setDefaults() {
        Arrays.fill(translation_, 0.0F);
        Arrays.fill(rotation_, 0.0F);
        Arrays.fill(scaling_, 1.0F);
    }

    public final void scale(OpenGL openGL, float time) {
        // Scaling combines by multiplication, so the fallback is 1 rather than 0; for example, a
        // stored 2 times an interpolated 1.5 gives 3.
        if (animation_ == null || !animation_.interpolateScaling(time, xyz_)) {
            xyz_.x = 1.0F;
            xyz_.y = 1.0F;
            xyz_.z = 1.0F;
        }
        openGL.glScalef(scaling_[0] * xyz_.x, scaling_[1] * xyz_.y, scaling_[2] * xyz_.z);
    }

    /**
     * Reads only the first three entries and prints each 10 wide with 4 decimals in the default
     * locale, tab-separated and ending with a line separator.
     */
    public final String formatVector(float[] vector) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            sb.append(String.format(Locale.getDefault(), "%10.4f", vector[i]));
            if (i + 1 < 3) {
                sb.append("\t");
            }
        }
        sb.append(LINE_SEPARATOR);
        return sb.toString();
    }
}

/*
 * Emulates an OpenGL-style fixed-function API on OpenGL ES 2.0. Each call becomes either a GLES20
 * state change or a write to a shader uniform. Matrix calls edit the top of a model-view or
 * projection stack and mark them dirty. The combined MVP, model-view, projection and normal
 * matrices are then uploaded lazily by uploadMatrices just before each draw. Lighting, material,
 * color and texture-map calls look up uniform locations through one AndroidShaders instance and
 * write them at once, so the program's uniforms always hold the current emulated state. The
 * constructor must run resetMatrices before initShaderState, which pushes the whole default state
 * into the shader.
 */
package com.evnoza.arnold.framework.impl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.gl.Effect;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.math.matr.CofactingMatrixInvertor;
import com.evnoza.arnold.framework.math.matr.MatrixInvertor;
import com.evnoza.arnold.framework.utils.ArrayUtils;
import com.evnoza.arnold.framework.utils.Pool;

import java.nio.Buffer;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

import unnamed.BitmapPixmap;

/**
 * Keeps the per-context emulation state: the two matrix stacks and which one is current, the dirty
 * flags that gate re-upload, the color-material selection, and the active texture unit that routes
 * texture and effect calls to one material map slot. Scratch arrays are fields, so glBone,
 * glColor4f and computeNormalMatrix reuse them instead of creating new ones. They are therefore
 * shared by every call on this instance.
 */
public class AndroidGL20Graphics extends AndroidGLGraphics {

	// Default values of lighting system
	public static final float[] colorBlack = new float[] { 0, 0, 0, 1 };
	/**
	 * Default draw color passed to glColor4f in initShaderState, and the diffuse and specular
	 * color of light 0.
	 */
	public static final float[] colorWhite = new float[] { 1, 1, 1, 1 };
	/**
	 * Scene-wide ambient term sent by glLightModelAmbient in initShaderState. Every array here
	 * holds four RGBA or XYZW floats because the vec4 uniform writes read four values from the
	 * given offset.
	 */
	public static final float[] ambientLightColor = new float[] { 0.2f, 0.2f, 0.2f, 1 };
	/**
	 * Default position written for every light with glLightfv POSITION; the shader receives all
	 * four components unchanged.
	 */
	public static final float[] lightPosition = new float[] { 0, 0, 1, 1 };
	/**
	 * Default spot direction for every light, paired in initShaderState with a spot cutoff of 180
	 * and an exponent of 0.
	 */
	public static final float[] lightSpotDirection = new float[] { 0, 0, -1, 1 };
	public static final float[] defaultMaterialAmbient = new float[] { 0.2f, 0.2f, 0.2f, 1 };
	public static final float[] defaultMaterialDiffuse = new float[] { 0.8f, 0.8f, 0.8f, 1 };
	/**
	 * Alias, not a copy: defaultMaterialSpecular, defaultMaterialEmission and colorBlack are one
	 * array object, so writing into any of them changes all three.
	 */
	public static final float[] defaultMaterialSpecular = colorBlack;
	public static final float[] defaultMaterialEmission = defaultMaterialSpecular;

	/**
	 * Owns the compiled program and resolves every uniform and attribute location used below;
	 * disposed in release.
	 */
	public final AndroidShaders shaders;

	/**
	 * Each stack holds at least one matrix once resetMatrices has run, because glPopMatrix never
	 * removes the last one, so peek stays valid.
	 */
	public final Stack<float[]> modelViewStack;
	public final Stack<float[]> projectionStack;

	/**
	 * Points at modelViewStack or projectionStack. Every matrix edit acts on its top, and
	 * markDirty compares it by identity to decide whether the normal matrix went stale.
	 */
	public Stack<float[]> currentMatrixStack;

	/**
	 * Set by any matrix edit; uploadMatrices does nothing while it is false, so consecutive draws
	 * with unchanged transforms upload no matrices.
	 */
	public boolean matricesDirty;
	/**
	 * Holds projection × model-view as last computed by uploadMatrices or
	 * getMatrixModelViewProjection; both overwrite it in place.
	 */
	public final float[] modelViewProjectionMatrix;

	/**
	 * Kept apart from matricesDirty because only model-view edits invalidate the normal matrix;
	 * projection edits leave it valid and skip the 3x3 inversion.
	 */
	public boolean normalMatrixDirty;
	/**
	 * Column-major 3x3 inverse-transpose of the model-view top's upper-left 3x3, filled by
	 * computeNormalMatrix.
	 */
	public final float[] normalMatrix;

	/**
	 * Scratch for glBone: parent times local transform, uploaded to the bone uniform and then fed
	 * to computeNormalMatrix to fill boneNormalMatrix.
	 */
	public final float[] boneMatrix;

	public final float[] boneNormalMatrix;

	/**
	 * Supplies the 16-float arrays pushed onto both stacks; glPopMatrix returns popped arrays to
	 * it, so repeated push/pop pairs reuse them.
	 */
	public Pool<float[]> matrixPool;
	/**
	 * Last color given to glColor4f; it is the buffer handed to every uniform write there.
	 */
	public final float[] colorValue;
	public final float[] textColorValue;
	/**
	 * Row-indexed 3x3 scratch pair for computeNormalMatrix: matrixInput receives the source block
	 * and matrixInverse receives the result of matrixInvertor.
	 */
	public final float[][] matrixInput;
	public final float[][] matrixInverse;
	public final MatrixInvertor matrixInvertor;

	/**
	 * Changed only by glEnable and glDisable with LightingCap.COLOR_MATERIAL and by resetMatrices.
	 * When true, glColor4f writes material uniforms instead of the plain color uniform.
	 */
	public boolean colorMaterialEnabled;
	public OpenGL.Face colorMaterialFace;
	public OpenGL.MaterialParameter colorMaterialParameter;
	/**
	 * Unit last chosen with glActiveTexture, 0-based and added to GL_TEXTURE0. Units 0 to 3 select
	 * the ambient, diffuse, opacity and bump map slots in the helper lookups; any other unit
	 * selects none.
	 */
	public int activeTextureUnit;

	/**
	 * Builds the shader program from the given sources and names, then creates the stacks and
	 * scratch arrays and pushes the default state. A ShaderException from AndroidShaders
	 * propagates before any matrix state exists.
	 */
	public AndroidGL20Graphics(GLSurfaceView view, GL10 gl, String vertexShader, String fragmentShader,
			OpenGL.ShadersVariablesNames openGLNames, OpenGLExt.ShadersVariablesNames openGLExtNames,
			OpenGL.ShadersParameters parameters, String parametersDeclaration) throws ShaderException {

		super(view, gl);

		shaders = new AndroidShaders(vertexShader, fragmentShader, openGLNames, openGLExtNames, parameters,
				parametersDeclaration);

		modelViewStack = new Stack<float[]>();
		projectionStack = new Stack<float[]>();

		// Each pooled object is a fresh 4x4 matrix array in the column-major layout that
		// android.opengl.Matrix expects.
		Pool.PoolObjectFactory<float[]> factory = new Pool.PoolObjectFactory<float[]>() {
			@Override
			public float[] createObject() {
				return new float[16];
			}
		};
		matrixPool = new Pool<float[]>(factory, 64);

		modelViewProjectionMatrix = new float[16];

		normalMatrix = new float[9];

		boneMatrix = new float[16];

		boneNormalMatrix = new float[9];

		colorValue = new float[4];

		textColorValue = new float[4];

		matrixInput = new float[3][3];
		matrixInverse = new float[3][3];

		matrixInvertor = new CofactingMatrixInvertor();

		// Must precede initShaderState. uploadMatrices peeks both stacks, and peek on an empty
		// Stack throws EmptyStackException. It also sets colorMaterialEnabled to false, so the
		// glColor4f call in initShaderState reaches the plain color uniform.
		resetMatrices();

		initShaderState();

	}

	/**
	 * Frees the shader program first, then lets the base class release its own resources.
	 */
	@Override
	public void release() {
		shaders.dispose();
		super.release();
	}

	/**
	 * Recomputes from the model-view top only when a model-view edit has marked the normal matrix
	 * stale. Both uploadMatrices and getMatrixNormal call it, so neither sees an outdated value.
	 */
	public final void updateNormalMatrix() {
		if (normalMatrixDirty) {
			computeNormalMatrix(modelViewStack.peek(), normalMatrix);
			normalMatrixDirty = false;
		}
	}

	// The normal matrix depends only on the model view matrix
	public final void markDirty() {
		matricesDirty = true;
		// Identity comparison: after glMatrixMode(PROJECTION), edits rebuild only the MVP, and the
		// costlier inversion is skipped.
		if (currentMatrixStack == modelViewStack) {
			normalMatrixDirty = true;
		}
	}

	/**
	 * Restores the starting state. Each stack holds a single identity, model-view is current, and
	 * both dirty flags are set so the next upload sends everything. Color material returns to
	 * disabled with FRONT_AND_BACK and AMBIENT_AND_DIFFUSE, and the unit index becomes 0. Only
	 * Java fields change here; no GL call is made.
	 */
	public final void resetMatrices() {

		modelViewStack.clear();
		projectionStack.clear();

		//Add default identity matrices to both stacks
		{
			float[] frontMatrix = matrixPool.newObject();
			float[] backMatrix = matrixPool.newObject();

			Matrix.setIdentityM(frontMatrix, 0);
			Matrix.setIdentityM(backMatrix, 0);

			modelViewStack.push(frontMatrix);
			projectionStack.push(backMatrix);
		}

		// Matches identity × identity for the two fresh tops; uploadMatrices recomputes it anyway
		// because matricesDirty is set below.
		Matrix.setIdentityM(modelViewProjectionMatrix, 0);

		currentMatrixStack = modelViewStack;
		matricesDirty = true;
		normalMatrixDirty = true;

		//Reset color material
		colorMaterialEnabled = false;
		colorMaterialFace = OpenGL.Face.FRONT_AND_BACK;
		colorMaterialParameter = OpenGL.MaterialParameter.AMBIENT_AND_DIFFUSE;

		activeTextureUnit = 0;
	}

	/**
	 * Writes the full default uniform state into the shader. Per-vertex streams are marked absent
	 * and all capabilities are off. The draw color is white, the text color black, and the ambient
	 * light is the default. Light 0 is white and every other light black, front and back materials
	 * take the defaults, and no texture maps or effects are active. It ends with texture unit 1
	 * active.
	 */
	public final void initShaderState() {

		// Sends identity MVP, model-view, projection and normal matrices, since resetMatrices left
		// matricesDirty set; this also clears the flag.
		uploadMatrices();

		int hasColorIndex = shaders.getHasColorIndex();
		int hasTexCoordsIndex = shaders.getHasTexCoordsIndex();
		int hasNormalIndex = shaders.getHasNormalIndex();
		int hasTangentIndex = shaders.getHasTangentIndex();
		int hasBoneIdsIndex = shaders.getHasBoneIdsIndex();
		int hasBoneWeightsIndex = shaders.getHasBoneWeightsIndex();

		// 0 marks each optional attribute stream as absent until glEnableClientState turns it on.
		GLES20.glUniform1i(hasColorIndex, 0);
		GLES20.glUniform1i(hasTexCoordsIndex, 0);
		GLES20.glUniform1i(hasNormalIndex, 0);
		GLES20.glUniform1i(hasTangentIndex, 0);
		GLES20.glUniform1i(hasBoneIdsIndex, 0);
		GLES20.glUniform1i(hasBoneWeightsIndex, 0);

		glNoisePatternScale(1);

		// The Cap overload toggles GL server state, while the LightingCap and CapExt overloads
		// below write shader uniforms or Java flags instead.
		glDisable(OpenGL.Cap.DEPTH_TEST);
		glDisable(OpenGL.Cap.CULL_FACE);
		glDisable(OpenGL.Cap.TEXTURE_2D);
		glDisable(OpenGL.Cap.BLEND);
		glDisable(OpenGL.LightingCap.LIGHTING);
		glDisable(OpenGL.LightingCap.COLOR_MATERIAL);
		glDisable(OpenGLExt.CapExt.TEXT);

		// Reaches the plain color uniform because color material is disabled both here and by
		// resetMatrices.
		glColor4f(colorWhite[0], colorWhite[1], colorWhite[2], colorWhite[3]);
		glTextColor(colorBlack[0], colorBlack[1], colorBlack[2], colorBlack[3]);

		glLightModelAmbient(ambientLightColor, 0);

		glLightModelTwoSide(false);

		// Light 0 gets white diffuse and specular, and the loop from index 1 gives the rest black.
		// All lights share position, spot direction, cutoff 180, exponent 0 and attenuation (1, 0,
		// 0), and all start disabled. Lights that AndroidShaders rejects with
		// LightIndexOutOfBoundsException are skipped without error by glLightf, glLightfv and
		// glDisable.
		LightIndex[] values = LightIndex.values();
		{
			LightIndex lightIndex = values[0];
			glLightfv(lightIndex, LightParameter.AMBIENT, colorBlack, 0);
			glLightfv(lightIndex, LightParameter.DIFFUSE, colorWhite, 0);
			glLightfv(lightIndex, LightParameter.SPECULAR, colorWhite, 0);
			glLightfv(lightIndex, LightParameter.POSITION, lightPosition, 0);
			glLightfv(lightIndex, LightParameter.SPOT_DIRECTION, lightSpotDirection, 0);
			glLightf(lightIndex, LightParameter.SPOT_CUTOFF, 180);
			glLightf(lightIndex, LightParameter.SPOT_EXPONENT, 0);
			glLightf(lightIndex, LightParameter.CONSTANT_ATTENUATION, 1);
			glLightf(lightIndex, LightParameter.LINEAR_ATTENUATION, 0);
			glLightf(lightIndex, LightParameter.QUADRATIC_ATTENUATION, 0);
			glDisable(lightIndex);
		}

		for (int i = 1; i < values.length; i++) {
			LightIndex lightIndex = values[i];
			glLightfv(lightIndex, LightParameter.AMBIENT, colorBlack, 0);
			glLightfv(lightIndex, LightParameter.DIFFUSE, colorBlack, 0);
			glLightfv(lightIndex, LightParameter.SPECULAR, colorBlack, 0);
			glLightfv(lightIndex, LightParameter.POSITION, lightPosition, 0);
			glLightfv(lightIndex, LightParameter.SPOT_DIRECTION, lightSpotDirection, 0);
			glLightf(lightIndex, LightParameter.SPOT_CUTOFF, 180);
			glLightf(lightIndex, LightParameter.SPOT_EXPONENT, 0);
			glLightf(lightIndex, LightParameter.CONSTANT_ATTENUATION, 1);
			glLightf(lightIndex, LightParameter.LINEAR_ATTENUATION, 0);
			glLightf(lightIndex, LightParameter.QUADRATIC_ATTENUATION, 0);
			glDisable(lightIndex);
		}

		// Applied to both faces: ambient 0.2, diffuse 0.8, black specular and emission, shininess
		// 1 and bumping 0.
		glMaterialfv(Face.FRONT_AND_BACK, MaterialParameter.AMBIENT, defaultMaterialAmbient, 0);
		glMaterialfv(Face.FRONT_AND_BACK, MaterialParameter.DIFFUSE, defaultMaterialDiffuse, 0);
		glMaterialfv(Face.FRONT_AND_BACK, MaterialParameter.SPECULAR, defaultMaterialSpecular, 0);
		glMaterialfv(Face.FRONT_AND_BACK, MaterialParameter.EMISSION, defaultMaterialEmission, 0);
		glMaterialf(Face.FRONT_AND_BACK, MaterialParameter.SHININESS, 1);
		glMaterialf(Face.FRONT_AND_BACK, MaterialParameter.BUMPING, 0);

		glMaterialbExt(Face.FRONT_AND_BACK, MaterialParameterExt.USE_DIFFUSE_AS_AMBIENT, false);
		glMaterialbExt(Face.FRONT_AND_BACK, MaterialParameterExt.USE_DIFFUSE_AS_BUMP, false);

		glNoiseScale(1);

		{
			// Clears the has-map flags on both faces, so sampled maps are ignored until a texture
			// is bound or an effect enabled on their unit.
			int ambientMapInFrontIndex = shaders.getMaterialFrontHasAmbientMapIndex();
			int diffuseMapInFrontIndex = shaders.getMaterialFrontHasDiffuseMapIndex();
			int opacityMapInFrontIndex = shaders.getMaterialFrontHasOpacityMapIndex();
			int bumpMapInFrontIndex = shaders.getMaterialFrontHasBumpMapIndex();

			GLES20.glUniform1i(ambientMapInFrontIndex, 0);
			GLES20.glUniform1i(diffuseMapInFrontIndex, 0);
			GLES20.glUniform1i(opacityMapInFrontIndex, 0);
			GLES20.glUniform1i(bumpMapInFrontIndex, 0);

			int ambientMapInBackIndex = shaders.getMaterialBackHasAmbientMapIndex();
			int diffuseMapInBackIndex = shaders.getMaterialBackHasDiffuseMapIndex();
			int opacityMapInBackIndex = shaders.getMaterialBackHasOpacityMapIndex();
			int bumpMapInBackIndex = shaders.getMaterialBackHasBumpMapIndex();

			GLES20.glUniform1i(ambientMapInBackIndex, 0);
			GLES20.glUniform1i(diffuseMapInBackIndex, 0);
			GLES20.glUniform1i(opacityMapInBackIndex, 0);
			GLES20.glUniform1i(bumpMapInBackIndex, 0);

			// Sampler uniforms take texture unit numbers. Front ambient, diffuse, opacity and bump
			// read units 0, 1, 2 and 3, the same mapping that getFrontHasMapIndex and
			// getFrontEffectIndex use. Only the front samplers are assigned here.
			ambientMapInFrontIndex = shaders.getMaterialFrontAmbientMapIndex();
			diffuseMapInFrontIndex = shaders.getMaterialFrontDiffuseMapIndex();
			opacityMapInFrontIndex = shaders.getMaterialFrontOpacityMapIndex();
			bumpMapInFrontIndex = shaders.getMaterialFrontBumpMapIndex();

			GLES20.glUniform1i(ambientMapInFrontIndex, 0);
			GLES20.glUniform1i(diffuseMapInFrontIndex, 1);
			GLES20.glUniform1i(opacityMapInFrontIndex, 2);
			GLES20.glUniform1i(bumpMapInFrontIndex, 3);

			int ambientEffectInFrontIndex = shaders.getMaterialFrontAmbientEffectIndex();
			int diffuseEffectInFrontIndex = shaders.getMaterialFrontDiffuseEffectIndex();
			int opacityEffectInFrontIndex = shaders.getMaterialFrontOpacityEffectIndex();
			int bumpEffectInFrontIndex = shaders.getMaterialFrontBumpEffectIndex();

			// -1 is the no-effect value. glEnableEffect replaces it with an Effect ordinal, which
			// is never negative, and glDisableEffect restores it.
			GLES20.glUniform1i(ambientEffectInFrontIndex, -1);
			GLES20.glUniform1i(diffuseEffectInFrontIndex, -1);
			GLES20.glUniform1i(opacityEffectInFrontIndex, -1);
			GLES20.glUniform1i(bumpEffectInFrontIndex, -1);
		}

		// Leaves unit 1, the diffuse slot, active. A texture bound without a prior glActiveTexture
		// call therefore sets the diffuse has-map flags.
		glActiveTexture(1);
	}

	/**
	 * Called by both draw methods, so any number of matrix edits between draws costs one upload.
	 * It computes projection × model-view, refreshes the normal matrix if needed, writes four
	 * uniforms and clears matricesDirty.
	 */
	public final void uploadMatrices() {
		if (!matricesDirty) {
			return;
		}

		float[] projectionMatrix = projectionStack.peek();
		float[] modelViewMatrix = modelViewStack.peek();

		// Column-major product, so vertices pass through model-view first. Example: with an
		// identity projection and a model-view that translates by (0, 0, -5), the MVP equals that
		// translation.
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

		updateNormalMatrix();

		int mvpMatrixIndex = shaders.getMVPMatrixIndex();
		int modelViewMatrixIndex = shaders.getModelViewMatrixIndex();
		int projectionMatrixIndex = shaders.getProjectionMatrixIndex();
		int normalMatrixIndex = shaders.getNormalMatrixIndex();

		GLES20.glUniformMatrix4fv(mvpMatrixIndex, 1, false, modelViewProjectionMatrix, 0);
		GLES20.glUniformMatrix4fv(modelViewMatrixIndex, 1, false, modelViewStack.peek(), 0);
		GLES20.glUniformMatrix4fv(projectionMatrixIndex, 1, false, projectionStack.peek(), 0);
		GLES20.glUniformMatrix3fv(normalMatrixIndex, 1, false, normalMatrix, 0);

		matricesDirty = false;
	}

	/**
	 * Copies the model-view top into the caller's array, which needs at least 16 floats; editing
	 * the copy leaves the stack untouched.
	 */
	@Override
	public void getMatrixModelView(float[] matrix) {
		ArrayUtils.copy(modelViewStack.peek(), 0, matrix, 0, 16);
	}

	/**
	 * Recomputes the product into the shared field without uploading it or clearing matricesDirty,
	 * so the next draw still uploads.
	 */
	@Override
	public void getMatrixModelViewProjection(float[] matrix) {
		Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionStack.peek(), 0, modelViewStack.peek(), 0);
		ArrayUtils.copy(modelViewProjectionMatrix, 0, matrix, 0, 16);
	}

	/**
	 * Refreshes the normal matrix first if a model-view edit marked it stale, then copies its 9
	 * floats.
	 */
	@Override
	public void getMatrixNormal(float[] matrix) {
		updateNormalMatrix();
		ArrayUtils.copy(normalMatrix, 0, matrix, 0, 9);
	}

	@Override
	public void getMatrixProjection(float[] matrix) {
		ArrayUtils.copy(projectionStack.peek(), 0, matrix, 0, 16);
	}

	/**
	 * Records the unit index so glBindTexture2D, glEnableEffect and glDisableEffect know which
	 * material slot the bound texture belongs to.
	 */
	@Override
	public void glActiveTexture(int unit) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		activeTextureUnit = unit;
	}

	/**
	 * Besides binding, sets the front and back has-map flags for the active unit: 1 for a nonzero
	 * texture name, 0 for texture 0. Example: after glActiveTexture(3), binding texture 7 sets
	 * both bump-map flags to 1. For units above 3 both lookups return -1, and only the GL binding
	 * changes.
	 */
	@Override
	public void glBindTexture2D(int texture) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

		int has = getFrontHasMapIndex(activeTextureUnit);
		if (has != -1) {
			if (texture == 0) {
				GLES20.glUniform1i(has, 0);
			} else {
				GLES20.glUniform1i(has, 1);
			}
		}

		has = getBackHasMapIndex(activeTextureUnit);
		if (has != -1) {
			if (texture == 0) {
				GLES20.glUniform1i(has, 0);
			} else {
				GLES20.glUniform1i(has, 1);
			}
		}

	}

	@Override
	public void glBlendFunc(Factor sfactor, Factor dfactor) {
		GLES20.glBlendFunc(toGlFactor(sfactor), toGlFactor(dfactor));
	}

	/**
	 * Composes the bone's transform as parent × local, each read as 16 floats from its offset, and
	 * uploads it to the bone's matrix uniform. It then derives the inverse-transpose 3x3 through
	 * computeNormalMatrix and uploads it as the bone normal matrix. This reuses the scratch arrays
	 * that updateNormalMatrix also uses.
	 */
	@Override
	public void glBone(int index, float[] localTransform, int localTransformOffset, float[] localNormalTransform,
			int localNormalTransformOffset, float[] parentTransform, int parentTransformOffset) {
		Matrix.multiplyMM(boneMatrix, 0, parentTransform, parentTransformOffset, localTransform,
				localTransformOffset);

		int boneIndex = shaders.getBoneIndex(index);
		GLES20.glUniformMatrix4fv(boneIndex, 1, false, boneMatrix, 0);

		computeNormalMatrix(boneMatrix, boneNormalMatrix);

		int boneNormalIndex = shaders.getBoneNormalIndex(index);
		GLES20.glUniformMatrix3fv(boneNormalIndex, 1, false, boneNormalMatrix, 0);

	}

	/**
	 * Bone ids and weights use the extension attribute locations. Like every pointer setter here,
	 * this passes normalized as false, so integer types reach the shader as raw values.
	 */
	@Override
	public void glBoneIdsPointer(int size, Type type, int stride, Buffer pointer) {
		int index = getArrayExtAttribIndex(ArrayExt.BONE_IDS);
		GLES20.glVertexAttribPointer(index, size, toGlType(type), false, stride, pointer);
	}

	@Override
	public void glBoneWeightsPointer(int size, Type type, int stride, Buffer pointer) {
		int index = getArrayExtAttribIndex(ArrayExt.BONE_WEIGHTS);
		GLES20.glVertexAttribPointer(index, size, toGlType(type), false, stride, pointer);
	}

	/**
	 * COLOR_DEPTH clears both buffers in one call by OR-ing the two bits; any other value clears
	 * nothing.
	 */
	@Override
	public void glClear(BufferSet bufferSet) {
		switch (bufferSet) {
			case COLOR:
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				break;
			case DEPTH:
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
				break;
			case COLOR_DEPTH:
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				break;
			default:
				break;
		}
	}

	@Override
	public void glClearColor(float red, float green, float blue, float alpha) {
		GLES20.glClearColor(red, green, blue, alpha);
	}

	/**
	 * Stores the color, then routes it by color-material state. When disabled, the color goes to
	 * the plain color uniform. When enabled, it goes to the material uniforms chosen by
	 * glColorMaterial, and the plain color uniform keeps its old value. Example: with the defaults
	 * FRONT_AND_BACK and AMBIENT_AND_DIFFUSE, glColor4f(1, 0, 0, 1) writes red to front ambient,
	 * front diffuse, back ambient and back diffuse. Other parameters such as SHININESS write
	 * nothing.
	 */
	@Override
	public void glColor4f(float red, float green, float blue, float alpha) {
		colorValue[0] = red;
		colorValue[1] = green;
		colorValue[2] = blue;
		colorValue[3] = alpha;

		if (colorMaterialEnabled) {

			switch (colorMaterialParameter) {
				case AMBIENT:
					if (colorMaterialFace == Face.FRONT || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialAmbientInFrontIndex = shaders.getMaterialFrontAmbientIndex();
						GLES20.glUniform4fv(materialAmbientInFrontIndex, 1, colorValue, 0);
					}
					if (colorMaterialFace == Face.BACK || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialAmbientInBackIndex = shaders.getMaterialBackAmbientIndex();
						GLES20.glUniform4fv(materialAmbientInBackIndex, 1, colorValue, 0);

					}
					break;
				case DIFFUSE:
					if (colorMaterialFace == Face.FRONT || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialDiffuseInFrontIndex = shaders.getMaterialFrontDiffuseIndex();
						GLES20.glUniform4fv(materialDiffuseInFrontIndex, 1, colorValue, 0);
					}
					if (colorMaterialFace == Face.BACK || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialDiffuseInBackIndex = shaders.getMaterialBackDiffuseIndex();
						GLES20.glUniform4fv(materialDiffuseInBackIndex, 1, colorValue, 0);
					}
					break;
				case SPECULAR:
					if (colorMaterialFace == Face.FRONT || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialSpecularInFrontIndex = shaders.getMaterialFrontSpecularIndex();
						GLES20.glUniform4fv(materialSpecularInFrontIndex, 1, colorValue, 0);
					}
					if (colorMaterialFace == Face.BACK || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialSpecularInBackIndex = shaders.getMaterialBackSpecularIndex();
						GLES20.glUniform4fv(materialSpecularInBackIndex, 1, colorValue, 0);
					}
					break;
				case EMISSION:
					if (colorMaterialFace == Face.FRONT || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialEmissionInFrontIndex = shaders.getMaterialFrontEmissionIndex();
						GLES20.glUniform4fv(materialEmissionInFrontIndex, 1, colorValue, 0);
					}
					if (colorMaterialFace == Face.BACK || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialEmissionInBackIndex = shaders.getMaterialBackEmissionIndex();
						GLES20.glUniform4fv(materialEmissionInBackIndex, 1, colorValue, 0);
					}
					break;
				case AMBIENT_AND_DIFFUSE:
					if (colorMaterialFace == Face.FRONT || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialAmbientInFrontIndex = shaders.getMaterialFrontAmbientIndex();
						int materialDiffuseInFrontIndex = shaders.getMaterialFrontDiffuseIndex();
						GLES20.glUniform4fv(materialAmbientInFrontIndex, 1, colorValue, 0);
						GLES20.glUniform4fv(materialDiffuseInFrontIndex, 1, colorValue, 0);
					}
					if (colorMaterialFace == Face.BACK || colorMaterialFace == Face.FRONT_AND_BACK) {
						int materialAmbientInBackIndex = shaders.getMaterialBackAmbientIndex();
						int materialDiffuseInBackIndex = shaders.getMaterialBackDiffuseIndex();
						GLES20.glUniform4fv(materialAmbientInBackIndex, 1, colorValue, 0);
						GLES20.glUniform4fv(materialDiffuseInBackIndex, 1, colorValue, 0);
					}
					break;
				default:
					break;
			}

		} else {
			int colorIndex = shaders.getColorIndex();
			GLES20.glUniform4fv(colorIndex, 1, colorValue, 0);
		}

	}

	/**
	 * Face and parameter are recorded whether or not COLOR_MATERIAL is enabled, so a selection
	 * made before enabling it applies once it is. Until a call, the values from resetMatrices
	 * (FRONT_AND_BACK, AMBIENT_AND_DIFFUSE) stay in effect.
	 */
	@Override
	public void glColorMaterial(Face face, MaterialParameter parameter) {
		colorMaterialFace = face;
		colorMaterialParameter = parameter;
	}

	@Override
	public void glColorPointer(int size, Type type, int stride, Buffer pointer) {
		int index = getArrayAttribIndex(Array.COLOR);
		GLES20.glVertexAttribPointer(index, size, toGlType(type), false, stride, pointer);
	}

	@Override
	public void glCullFace(Face face) {
		GLES20.glCullFace(toGlFace(face));
	}

	@Override
	public void glDeleteTextures(int n, int[] textures, int offset) {
		GLES20.glDeleteTextures(n, textures, offset);
	}

	@Override
	public void glDisable(Cap cap) {
		GLES20.glDisable(toGlCap(cap));
	}

	/**
	 * Disables the attribute array and clears the matching has-flag uniform. VERTEX has no flag,
	 * so for it only the array is disabled.
	 */
	@Override
	public void glDisableClientState(Array array) {

		int arrayIndex = getArrayAttribIndex(array);
		GLES20.glDisableVertexAttribArray(arrayIndex);

		switch (array) {
			case COLOR:
				int hasColorIndex = shaders.getHasColorIndex();
				GLES20.glUniform1i(hasColorIndex, 0);
				break;
			case TEXTURE_COORD:

				int hasTexCoordsIndex = shaders.getHasTexCoordsIndex();
				GLES20.glUniform1i(hasTexCoordsIndex, 0);
				break;
			case NORMAL:
				int hasNormalIndex = shaders.getHasNormalIndex();
				GLES20.glUniform1i(hasNormalIndex, 0);
				break;
			case TANGENT:
				int hasTangentIndex = shaders.getHasTangentIndex();
				GLES20.glUniform1i(hasTangentIndex, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Reverses glEnableEffect for the active unit. The front effect goes back to -1 and both
	 * has-map flags go to 0, which also hides a texture bound on that unit. Units outside 0 to 3
	 * change nothing.
	 */
	@Override
	public void glDisableEffect() {

		int index = getFrontEffectIndex(activeTextureUnit);
		if (index != -1) {
			GLES20.glUniform1i(index, -1);
		}

		int has = getFrontHasMapIndex(activeTextureUnit);
		if (has != -1) {
			GLES20.glUniform1i(has, 0);
		}

		has = getBackHasMapIndex(activeTextureUnit);
		if (has != -1) {
			GLES20.glUniform1i(has, 0);
		}

	}

	/**
	 * Uploads pending matrices first so the draw uses every transform issued since the previous
	 * draw; glDrawElements does the same.
	 */
	@Override
	public void glDrawArrays(Primitive mode, int first, int count) {
		uploadMatrices();
		GLES20.glDrawArrays(toGlPrimitive(mode), first, count);
	}

	@Override
	public void glDrawElements(Primitive mode, int count, Type type, Buffer indices) {
		uploadMatrices();
		GLES20.glDrawElements(toGlPrimitive(mode), count, toGlType(type), indices);
	}

	/**
	 * The id selects an effect parameter uniform through AndroidShaders, and the value is written
	 * as a single float.
	 */
	@Override
	public void glEffectParameter(int id, float value) {

		int index = shaders.getEffectParameterIndex(id);

		GLES20.glUniform1f(index, value);
	}

	@Override
	public void glEnable(Cap cap) {
		GLES20.glEnable(toGlCap(cap));
	}

	/**
	 * Mirror of glDisableClientState: enables the array and sets its has-flag to 1.
	 */
	@Override
	public void glEnableClientState(Array array) {

		int arrayIndex = getArrayAttribIndex(array);
		GLES20.glEnableVertexAttribArray(arrayIndex);

		switch (array) {
			case COLOR:
				int hasColorIndex = shaders.getHasColorIndex();
				GLES20.glUniform1i(hasColorIndex, 1);
				break;
			case TEXTURE_COORD:
				int hasTexCoordsIndex = shaders.getHasTexCoordsIndex();
				GLES20.glUniform1i(hasTexCoordsIndex, 1);
				break;
			case NORMAL:
				int hasNormalIndex = shaders.getHasNormalIndex();
				GLES20.glUniform1i(hasNormalIndex, 1);
				break;
			case TANGENT:
				int hasTangentIndex = shaders.getHasTangentIndex();
				GLES20.glUniform1i(hasTangentIndex, 1);
				break;
			default:
				break;
		}
	}

	/**
	 * Selects an effect for the active unit's front slot by writing the effect's ordinal, and
	 * marks that unit's map present on both faces. Reordering the Effect enum therefore changes
	 * which number the shader receives. Example: on unit 2, an effect with ordinal 1 writes 1 to
	 * the front opacity effect uniform and sets both opacity has-map flags.
	 */
	@Override
	public void glEnableEffect(Effect effect) {

		int index = getFrontEffectIndex(activeTextureUnit);
		if (index != -1) {
			GLES20.glUniform1i(index, effect.ordinal());
		}

		int has = getFrontHasMapIndex(activeTextureUnit);
		if (has != -1) {
			GLES20.glUniform1i(has, 1);
		}

		has = getBackHasMapIndex(activeTextureUnit);
		if (has != -1) {
			GLES20.glUniform1i(has, 1);
		}

	}

	@Override
	public void glFlush() {
		GLES20.glFlush();
	}

	@Override
	public void glFrontFace(Orientation mode) {
		GLES20.glFrontFace(toGlOrientation(mode));
	}

	/**
	 * frustumM overwrites the top matrix rather than multiplying into it, so any earlier transform
	 * on the current stack is replaced. glOrthof, gluLookAt and gluPerspective behave the same
	 * way.
	 */
	@Override
	public void glFrustumf(float left, float right, float bottom, float top, float near, float far) {
		float[] matrix = currentMatrixStack.peek();
		Matrix.frustumM(matrix, 0, left, right, bottom, top, near, far);
		markDirty();
	}

	@Override
	public void glGenTextures(int n, int[] textures, int offset) {
		GLES20.glGenTextures(n, textures, offset);
	}

	/**
	 * Queries GL on every call through a one-element array.
	 */
	@Override
	public int glGetMaxTextureSize() {
		int[] value = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
		return value[0];
	}

	/**
	 * params must hold four floats from offset, read as one RGBA vec4.
	 */
	@Override
	public void glLightModelAmbient(float[] params, int offset) {
		int matrixIndex = shaders.getAmbientLightColorIndex();
		GLES20.glUniform4fv(matrixIndex, 1, params, offset);
	}

	@Override
	public void glLightModelTwoSide(boolean enabled) {
		int matrixIndex = shaders.getLightModelTwoSideEnableIndex();
		GLES20.glUniform1i(matrixIndex, enabled ? 1 : 0);
	}

	/**
	 * Handles only scalar light parameters; vector ones such as AMBIENT or POSITION fall to the
	 * default branch and write nothing. A light the shader does not expose makes AndroidShaders
	 * throw LightIndexOutOfBoundsException, which is caught, so the call does nothing.
	 */
	@Override
	public void glLightf(LightIndex lightId, LightParameter parameter, float param) {
		try {
			switch (parameter) {
				case SPOT_CUTOFF: {
					int index = shaders.getLightSpotCutoffIndex(lightId);
					GLES20.glUniform1f(index, param);
				}
					break;
				case SPOT_EXPONENT: {
					int index = shaders.getLightSpotExponentIndex(lightId);
					GLES20.glUniform1f(index, param);
				}
					break;
				case CONSTANT_ATTENUATION: {
					int index = shaders.getLightConstantAttenuationIndex(lightId);
					GLES20.glUniform1f(index, param);
				}
					break;
				case LINEAR_ATTENUATION: {
					int index = shaders.getLightLinearAttenuationIndex(lightId);
					GLES20.glUniform1f(index, param);
				}
					break;
				case QUADRATIC_ATTENUATION: {
					int index = shaders.getLightQuadraticAttenuationIndex(lightId);
					GLES20.glUniform1f(index, param);
				}
					break;
				default:
					break;
			}
		} catch (AndroidShaders.LightIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Vector counterpart of glLightf. Each parameter is sent as one vec4 from params at offset,
	 * scalar parameters are ignored, and unsupported lights are skipped through the same caught
	 * exception.
	 */
	@Override
	public void glLightfv(LightIndex lightId, LightParameter parameter, float[] params, int offset) {
		try {

			switch (parameter) {
				case AMBIENT: {
					int index = shaders.getLightAmbientIndex(lightId);
					GLES20.glUniform4fv(index, 1, params, offset);
				}
					break;
				case DIFFUSE: {
					int index = shaders.getLightDiffuseIndex(lightId);
					GLES20.glUniform4fv(index, 1, params, offset);
				}
					break;
				case SPECULAR: {
					int index = shaders.getLightSpecularIndex(lightId);
					GLES20.glUniform4fv(index, 1, params, offset);
				}
					break;
				case POSITION: {
					int index = shaders.getLightPositionIndex(lightId);
					GLES20.glUniform4fv(index, 1, params, offset);
				}
					break;
				case SPOT_DIRECTION: {
					int index = shaders.getLightSpotDirectionIndex(lightId);
					GLES20.glUniform4fv(index, 1, params, offset);
				}
					break;
				default:
					break;
			}

		} catch (AndroidShaders.LightIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Resets only the current stack's top; matrices saved below it by glPushMatrix keep their
	 * values.
	 */
	@Override
	public void glLoadIdentity() {
		float[] matrix = currentMatrixStack.peek();
		Matrix.setIdentityM(matrix, 0);
		markDirty();
	}

	/**
	 * Booleans reach the shader as int 1 or 0, and FRONT_AND_BACK writes both faces.
	 */
	@Override
	public void glMaterialbExt(Face face, MaterialParameterExt parameter, boolean param) {
		switch (parameter) {
			case USE_DIFFUSE_AS_AMBIENT:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontUseDiffuseAsAmbientIndex();
					GLES20.glUniform1i(index, param ? 1 : 0);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackUseDiffuseAsAmbientIndex();
					GLES20.glUniform1i(index, param ? 1 : 0);
				}
				break;
			case USE_DIFFUSE_AS_BUMP:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontUseDiffuseAsBumpIndex();
					GLES20.glUniform1i(index, param ? 1 : 0);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackUseDiffuseAsBumpIndex();
					GLES20.glUniform1i(index, param ? 1 : 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only SHININESS and BUMPING are scalar; other parameters are ignored here and are handled by
	 * glMaterialfv.
	 */
	@Override
	public void glMaterialf(Face face, MaterialParameter parameter, float param) {
		switch (parameter) {
			case SHININESS:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontShininessIndex();
					GLES20.glUniform1f(index, param);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackShininessIndex();
					GLES20.glUniform1f(index, param);
				}
				break;
			case BUMPING:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontBumpingIndex();
					GLES20.glUniform1f(index, param);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackBumpingIndex();
					GLES20.glUniform1f(index, param);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each vector parameter is written as one vec4 read from params at offset. AMBIENT_AND_DIFFUSE
	 * writes the same four floats to both uniforms of each selected face. SHININESS and BUMPING
	 * write nothing here.
	 */
	@Override
	public void glMaterialfv(Face face, MaterialParameter parameter, float[] params, int offset) {

		switch (parameter) {
			case AMBIENT:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontAmbientIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackAmbientIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				break;
			case DIFFUSE:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontDiffuseIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackDiffuseIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				break;
			case SPECULAR:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontSpecularIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackSpecularIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				break;
			case EMISSION:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontEmissionIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackEmissionIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				break;
			case AMBIENT_AND_DIFFUSE:
				if (face == Face.FRONT || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialFrontAmbientIndex();
					GLES20.glUniform4fv(index, 1, params, offset);

					index = shaders.getMaterialFrontDiffuseIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				if (face == Face.BACK || face == Face.FRONT_AND_BACK) {
					int index = shaders.getMaterialBackAmbientIndex();
					GLES20.glUniform4fv(index, 1, params, offset);

					index = shaders.getMaterialBackDiffuseIndex();
					GLES20.glUniform4fv(index, 1, params, offset);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Switches which stack later matrix calls edit. It marks nothing dirty because no matrix value
	 * changes, and values other than these two leave the current stack as it was.
	 */
	@Override
	public void glMatrixMode(MatrixMode mode) {
		switch (mode) {
			case MODEL_VIEW:
				currentMatrixStack = modelViewStack;
				break;
			case PROJECTION:
				currentMatrixStack = projectionStack;
			default:
				break;
		}
	}

	@Override
	public void glNoisePatternScale(float scale) {
		int noisePatternScaleIndex = shaders.getNoisePatternScaleIndex();
		GLES20.glUniform1f(noisePatternScaleIndex, scale);
	}

	@Override
	public void glNoiseScale(float scale) {
		int noiseScaleIndex = shaders.getNoiseScaleIndex();
		GLES20.glUniform1f(noiseScaleIndex, scale);
	}

	/**
	 * Normals are always read as three components per vertex, and so are tangents in
	 * glTangentPointer.
	 */
	@Override
	public void glNormalPointer(Type type, int stride, Buffer pointer) {
		int index = getArrayAttribIndex(Array.NORMAL);
		GLES20.glVertexAttribPointer(index, 3, toGlType(type), false, stride, pointer);
	}

	@Override
	public void glOrthof(float left, float right, float bottom, float top, float near, float far) {
		float[] matrix = currentMatrixStack.peek();
		Matrix.orthoM(matrix, 0, left, right, bottom, top, near, far);
		markDirty();
	}

	/**
	 * Pops only while more than one matrix remains, so the base matrix survives and extra pops are
	 * ignored. The popped array goes back to matrixPool for the next push. The stack is marked
	 * dirty because the top is now the older matrix.
	 */
	@Override
	public void glPopMatrix() {
		if (currentMatrixStack.size() > 1) {
			float[] removedMatrix = currentMatrixStack.pop();
			if (removedMatrix != null) {
				matrixPool.free(removedMatrix);
			}
			markDirty();
		}
	}

	/**
	 * Pushes a pooled copy of the top, so later edits change only the copy and glPopMatrix
	 * restores the saved value. No dirty mark is needed because the new top equals the old one.
	 */
	@Override
	public void glPushMatrix() {
		float[] prevMatrix = currentMatrixStack.peek();
		float[] newMatrix = matrixPool.newObject();
		System.arraycopy(prevMatrix, 0, newMatrix, 0, 16);
		currentMatrixStack.push(newMatrix);
	}

	/**
	 * rotateM multiplies the top in place as top × rotation, so the rotation acts on geometry
	 * before the transforms already on the stack; the angle is in degrees. glScalef and
	 * glTranslatef combine the same way.
	 */
	@Override
	public void glRotatef(float angle, float x, float y, float z) {
		float[] matrix = currentMatrixStack.peek();
		Matrix.rotateM(matrix, 0, angle, x, y, z);
		markDirty();
	}

	@Override
	public void glScalef(float x, float y, float z) {
		float[] matrix = currentMatrixStack.peek();
		Matrix.scaleM(matrix, 0, x, y, z);
		markDirty();
	}

	@Override
	public void glTangentPointer(Type type, int stride, Buffer pointer) {
		int index = getArrayAttribIndex(Array.TANGENT);
		GLES20.glVertexAttribPointer(index, 3, toGlType(type), false, stride, pointer);
	}

	/**
	 * Applies to the texture bound to GL_TEXTURE_2D on the active unit; the GL enum is passed as a
	 * float because glTexParameterf takes one.
	 */
	@Override
	public void glTex2DParameter(FilterType filterType, FilterValue value) {
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, toGlFilterType(filterType), toGlFilterValue(value));
	}

	@Override
	public void glTexCoordPointer(int size, Type type, int stride, Buffer pointer) {
		int index = getArrayAttribIndex(Array.TEXTURE_COORD);
		GLES20.glVertexAttribPointer(index, size, toGlType(type), false, stride, pointer);
	}

	/**
	 * Kept apart from glColor4f: it writes only the text-color uniform and ignores color material.
	 */
	@Override
	public void glTextColor(float red, float green, float blue, float alpha) {
		textColorValue[0] = red;
		textColorValue[1] = green;
		textColorValue[2] = blue;
		textColorValue[3] = alpha;

		int colorIndex = shaders.getTextColorIndex();
		GLES20.glUniform4fv(colorIndex, 1, textColorValue, 0);
	}

	@Override
	public void glTranslatef(float x, float y, float z) {
		float[] matrix = currentMatrixStack.peek();
		Matrix.translateM(matrix, 0, x, y, z);
		markDirty();
	}

	@Override
	public void glVertexPointer(int size, Type type, int stride, Buffer pointer) {
		int index = getArrayAttribIndex(Array.VERTEX);
		GLES20.glVertexAttribPointer(index, size, toGlType(type), false, stride, pointer);
	}

	@Override
	public void glViewport(int x, int y, int width, int height) {
		GLES20.glViewport(x, y, width, height);
	}

	@Override
	public void gluLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX,
			float upY, float upZ) {
		float[] matrix = currentMatrixStack.peek();
		Matrix.setLookAtM(matrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
		markDirty();
	}

	/**
	 * fovy is in degrees; like gluLookAt, this replaces the current top rather than combining with
	 * it.
	 */
	@Override
	public void gluPerspective(float fovy, float aspect, float zNear, float zFar) {
		float[] matrix = currentMatrixStack.peek();
		Matrix.perspectiveM(matrix, 0, fovy, aspect, zNear, zFar);
		markDirty();
	}

	/**
	 * Uploads into the texture bound on the active unit. pixmap must be a BitmapPixmap, or the
	 * cast throws ClassCastException.
	 */
	@Override
	public void texImage2D(int level, Pixmap pixmap, int border) {
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, ((BitmapPixmap) pixmap).bitmap, border);
	}

	// Builds a 3x3 normal matrix from the upper-left 3x3 part of a column-major 4x4 matrix
	public final void computeNormalMatrix(float[] input, float[] output) {

		// Reads the column-major input into row-indexed matrixInput, where matrixInput[i][j] is
		// row i, column j. Example: a model-view that scales by 2 gives 2I here.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				matrixInput[i][j] = input[j * 4 + i];
			}
		}

		// Inverts the 3x3 block into matrixInverse; for 2I the result is 0.5I.
		matrixInvertor.inverse(matrixInput, matrixInverse, false);

		// Writing matrixInverse[j][i] into column-major slot (row i, column j) stores the
		// transpose, so output is the inverse-transpose. For the 2I example the 9 floats hold
		// 0.5I.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				output[j * 3 + i] = matrixInverse[j][i];
			}
		}

	}

	/**
	 * TEXT clears the draw-text uniform; other extension caps change nothing.
	 */
	@Override
	public void glDisable(CapExt cap) {
		switch (cap) {
			case TEXT:
				GLES20.glUniform1i(shaders.getDrawTextIndex(), 0);
			default:
				break;
		}

	}

	@Override
	public void glEnable(CapExt cap) {
		switch (cap) {
			case TEXT:
				GLES20.glUniform1i(shaders.getDrawTextIndex(), 1);
			default:
				break;
		}
	}

	// Texture units 0..3 hold the ambient, diffuse, opacity and bump maps
	public final int getFrontHasMapIndex(int unit) {
		switch (unit) {
			case 0:
				return shaders.getMaterialFrontHasAmbientMapIndex();
			case 1:
				return shaders.getMaterialFrontHasDiffuseMapIndex();
			case 2:
				return shaders.getMaterialFrontHasOpacityMapIndex();
			case 3:
				return shaders.getMaterialFrontHasBumpMapIndex();
			default:
				break;
		}
		return -1;
	}

	/**
	 * Back-face counterpart with the same unit mapping. The -1 for units outside 0 to 3 lets
	 * callers skip the write.
	 */
	public final int getBackHasMapIndex(int unit) {
		switch (unit) {
			case 0:
				return shaders.getMaterialBackHasAmbientMapIndex();
			case 1:
				return shaders.getMaterialBackHasDiffuseMapIndex();
			case 2:
				return shaders.getMaterialBackHasOpacityMapIndex();
			case 3:
				return shaders.getMaterialBackHasBumpMapIndex();
			default:
				break;
		}
		return -1;
	}

	/**
	 * Front faces only: there is no back effect lookup, so effect selection reaches front material
	 * slots alone.
	 */
	public final int getFrontEffectIndex(int unit) {
		switch (unit) {
			case 0:
				return shaders.getMaterialFrontAmbientEffectIndex();
			case 1:
				return shaders.getMaterialFrontDiffuseEffectIndex();
			case 2:
				return shaders.getMaterialFrontOpacityEffectIndex();
			case 3:
				return shaders.getMaterialFrontBumpEffectIndex();
			default:
				break;
		}
		return -1;
	}

	/**
	 * LIGHTING is a shader uniform, while COLOR_MATERIAL is only the Java flag read by glColor4f.
	 * Disabling it does not restore colors already written to material uniforms.
	 */
	@Override
	public void glDisable(LightingCap cap) {
		switch (cap) {
			case LIGHTING:
				GLES20.glUniform1i(shaders.getLightingEnableIndex(), 0);
				break;
			case COLOR_MATERIAL:
				colorMaterialEnabled = false;
				break;
			default:
				break;
		}
	}

	@Override
	public void glEnable(LightingCap cap) {
		switch (cap) {
			case LIGHTING:
				GLES20.glUniform1i(shaders.getLightingEnableIndex(), 1);
				break;
			case COLOR_MATERIAL:
				colorMaterialEnabled = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Only the three triangle primitives are mapped; other values yield 0.
	 */
	public final int toGlPrimitive(Primitive mode) {
		switch (mode) {
			case TRIANGLES:
				return GLES20.GL_TRIANGLES;
			case TRIANGLE_STRIP:
				return GLES20.GL_TRIANGLE_STRIP;
			case TRIANGLE_FAN:
				return GLES20.GL_TRIANGLE_FAN;
			default:
				return 0;
		}
	}

	/**
	 * Clears the light's enable uniform; lights outside the shader's range are ignored through the
	 * caught exception.
	 */
	@Override
	public void glDisable(LightIndex index) {
		try {
			int matrixIndex = shaders.getLightEnableIndex(index);
			GLES20.glUniform1i(matrixIndex, 0);
		} catch (AndroidShaders.LightIndexOutOfBoundsException e) {
		}
	}

	@Override
	public void glEnable(LightIndex index) {
		try {
			int matrixIndex = shaders.getLightEnableIndex(index);
			GLES20.glUniform1i(matrixIndex, 1);
		} catch (AndroidShaders.LightIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Maps the four server-side caps to their GL enums; other values yield 0.
	 */
	public final int toGlCap(Cap cap) {
		switch (cap) {
			case DEPTH_TEST:
				return GLES20.GL_DEPTH_TEST;
			case TEXTURE_2D:
				return GLES20.GL_TEXTURE_2D;
			case CULL_FACE:
				return GLES20.GL_CULL_FACE;
			case BLEND:
				return GLES20.GL_BLEND;
			default:
				return 0;
		}
	}

	public final int toGlFace(Face face) {
		switch (face) {
			case FRONT:
				return GLES20.GL_FRONT;
			case BACK:
				return GLES20.GL_BACK;
			case FRONT_AND_BACK:
				return GLES20.GL_FRONT_AND_BACK;
			default:
				return 0;
		}
	}

	/**
	 * Same pattern for the bone streams: disable the attribute array, then clear its has-flag
	 * uniform.
	 */
	@Override
	public void glDisableClientState(ArrayExt array) {
		int arrayIndex = getArrayExtAttribIndex(array);
		GLES20.glDisableVertexAttribArray(arrayIndex);

		switch (array) {
			case BONE_IDS:
				int hasBoneIdsIndex = shaders.getHasBoneIdsIndex();
				GLES20.glUniform1i(hasBoneIdsIndex, 0);
				break;
			case BONE_WEIGHTS:
				int hasBoneWeightsIndex = shaders.getHasBoneWeightsIndex();
				GLES20.glUniform1i(hasBoneWeightsIndex, 0);
				break;
			default:
				break;
		}

	}

	@Override
	public void glEnableClientState(ArrayExt array) {

		int arrayIndex = getArrayExtAttribIndex(array);
		GLES20.glEnableVertexAttribArray(arrayIndex);

		switch (array) {
			case BONE_IDS:
				int hasBoneIdsIndex = shaders.getHasBoneIdsIndex();
				GLES20.glUniform1i(hasBoneIdsIndex, 1);
				break;
			case BONE_WEIGHTS:
				int hasBoneWeightsIndex = shaders.getHasBoneWeightsIndex();
				GLES20.glUniform1i(hasBoneWeightsIndex, 1);
				break;
			default:
				break;
		}

	}

	public final int toGlOrientation(Orientation mode) {
		switch (mode) {
			case CLOCKWISE:
				return GLES20.GL_CW;
			case COUNTERCLOCKWISE:
				return GLES20.GL_CCW;
			default:
				return 0;
		}
	}

	/**
	 * Only the four alpha factors are mapped; other values yield 0, the value of GL_ZERO.
	 */
	public final int toGlFactor(Factor factor) {
		switch (factor) {
			case SRC_ALPHA:
				return GLES20.GL_SRC_ALPHA;
			case DST_ALPHA:
				return GLES20.GL_DST_ALPHA;
			case ONE_MINUS_SRC_ALPHA:
				return GLES20.GL_ONE_MINUS_SRC_ALPHA;
			case ONE_MINUS_DST_ALPHA:
				return GLES20.GL_ONE_MINUS_DST_ALPHA;
			default:
				return 0;
		}
	}

	/**
	 * Attribute locations for the core vertex arrays, resolved through AndroidShaders; -1 for any
	 * other value.
	 */
	public final int getArrayAttribIndex(Array array) {
		switch (array) {
			case VERTEX:
				return shaders.getVertexPositionIndex();
			case COLOR:
				return shaders.getVertexColorIndex();
			case TEXTURE_COORD:
				return shaders.getVertexTexCoordsIndex();
			case NORMAL:
				return shaders.getVertexNormalIndex();
			case TANGENT:
				return shaders.getVertexTangentIndex();
			default:
				return -1;
		}
	}

	public final int getArrayExtAttribIndex(ArrayExt array) {
		switch (array) {
			case BONE_IDS:
				return shaders.getVertexBoneIdsIndex();
			case BONE_WEIGHTS:
				return shaders.getVertexBoneWeightsIndex();
			default:
				return -1;
		}
	}

	public final int toGlFilterType(FilterType type) {
		switch (type) {
			case MIN:
				return GLES20.GL_TEXTURE_MIN_FILTER;
			case MAG:
				return GLES20.GL_TEXTURE_MAG_FILTER;
			default:
				return 0;
		}
	}

	/**
	 * Covers the two plain and the four mipmap filter modes; other values yield 0.
	 */
	public final int toGlFilterValue(FilterValue value) {
		switch (value) {
			case NEAREST:
				return GLES20.GL_NEAREST;
			case LINEAR:
				return GLES20.GL_LINEAR;
			case NEAREST_MIP_MAP_NEAREST:
				return GLES20.GL_NEAREST_MIPMAP_NEAREST;
			case NEAREST_MIP_MAP_LINEAR:
				return GLES20.GL_NEAREST_MIPMAP_LINEAR;
			case LINEAR_MIP_MAP_NEAREST:
				return GLES20.GL_LINEAR_MIPMAP_NEAREST;
			case LINEAR_MIP_MAP_LINEAR:
				return GLES20.GL_LINEAR_MIPMAP_LINEAR;
			default:
				return 0;
		}
	}

	/**
	 * Shared by the attribute pointer setters and by glDrawElements for its index type; other
	 * values yield 0.
	 */
	public final int toGlType(Type type) {
		switch (type) {
			case BYTE:
				return GLES20.GL_BYTE;
			case UNSIGNED_BYTE:
				return GLES20.GL_UNSIGNED_BYTE;
			case SHORT:
				return GLES20.GL_SHORT;
			case UNSIGNED_SHORT:
				return GLES20.GL_UNSIGNED_SHORT;
			case FLOAT:
				return GLES20.GL_FLOAT;
			default:
				return 0;
		}
	}
}

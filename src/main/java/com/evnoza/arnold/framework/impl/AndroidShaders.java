/*
 * Compiles and links a vertex shader and a fragment shader into an OpenGL ES 2.0 program, then
 * looks up uniform and attribute locations in it using names taken from two name tables. The
 * constructor first checks the device limits, then compiles each shader, links them and makes the
 * program current. Each failure throws ShaderException, and any shader objects made before the
 * failure are deleted. Each getter builds a name, either plain or as an array element or struct
 * field, and asks GL for its location on every call, with no caching. dispose releases the program
 * and shaders and zeroes the handles. Every GL call here needs the creating context to be current
 * on the calling thread.
 */
package com.evnoza.arnold.framework.impl;

import android.opengl.GLES20;
import android.util.Log;

import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;

public class AndroidShaders
{
	/////////////////////////////////////////////////////////////////
	//
	public static class LightIndexOutOfBoundsException extends Exception
	{
		/**
		 * Thrown by checkLightIndex, and so by every per-light getter, when a light's ordinal is
		 * LIGHTS_COUNT or more. It is a checked exception, so callers must catch or declare it.
		 */
		public static final long serialVersionUID = -5517122107991615359L;

		public LightIndexOutOfBoundsException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	/////////////////////////////////////////////////////////////////
	//
	public final OpenGL.ShadersVariablesNames glVariableNames;
	/**
	 * Together with glVariableNames, supplies the strings that the getters join into uniform and
	 * attribute names. Their entries must match identifiers in the shader sources, or lookups
	 * return -1.
	 */
	public final OpenGLExt.ShadersVariablesNames glExtVariableNames;
	/**
	 * GL handles for the two shader objects and the linked program. A value of 0 means none, which
	 * dispose relies on to skip a deletion.
	 */
	public int vertexShader;
	public int fragmentShader;
	public int program;

	/////////////////////////////////////////////////////////////////
	//
	public AndroidShaders(String vertexShaderData, String fragmentShaderData,
			OpenGL.ShadersVariablesNames glShaderVariables, OpenGLExt.ShadersVariablesNames glExtShaderVariables,
			OpenGL.ShadersParameters shaderParameters, String debuggingTag)
					throws ShaderException
	{
		int vShader, fShader;
		int prog;

		// Limits are checked before any GL object exists, so this failure leaves nothing to
		// delete.
		if (!hasSufficientHardware(shaderParameters))
		{
			throw new ShaderException("Unsuitable hardware");
		}

		// compileShader already deletes its own failed shader and logs the info log, so nothing
		// needs cleanup when it returns 0.
		if ((vShader = compileShader(vertexShaderData, GLES20.GL_VERTEX_SHADER, debuggingTag)) == 0)
		{
			throw new ShaderException("Error creating vertex shader");
		}
		else
		{
			vertexShader = vShader;
		}

		if ((fShader = compileShader(fragmentShaderData, GLES20.GL_FRAGMENT_SHADER, debuggingTag)) == 0)
		{
			// The compiled vertex shader would otherwise stay allocated, because the throw means
			// no object exists to call dispose on.
			GLES20.glDeleteShader(vertexShader);

			throw new ShaderException("Error creating fragment shader");
		}
		else
		{
			fragmentShader = fShader;
		}

		if ((prog = linkProgram(vertexShader, fragmentShader)) == 0)
		{
			// linkProgram deletes its own failed program but leaves both shaders to the caller, so
			// they are freed here before throwing.
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);

			throw new ShaderException("Error creating vertex program");
		}
		else
		{
			program = prog;
		}

		glVariableNames = glShaderVariables;
		glExtVariableNames = glExtShaderVariables;

		// Makes the new program current, so uniform values set right after construction go to it;
		// glGetUniformLocation itself takes the program handle and does not need this.
		GLES20.glUseProgram(program);
	}

	/////////////////////////////////////////////////////////////////
	//
	public void dispose()
	{
		// Each handle is zeroed after deletion, so a second dispose call deletes nothing twice.
		// The program goes first, with the shaders still attached, and then the shader objects are
		// released.
		if (program != 0)
		{
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		if (vertexShader != 0)
		{
			GLES20.glDeleteShader(vertexShader);
			vertexShader = 0;
		}
		if (fragmentShader != 0)
		{
			GLES20.glDeleteShader(fragmentShader);
			fragmentShader = 0;
		}
	}

	/////////////////////////////////////////////////////////////////
	//
	private static final int LIGHTS_COUNT = 4;

	/**
	 * Maps a light to its slot in the shader's light array by enum ordinal. Ordinals 0 to 3 pass
	 * and are returned unchanged; ordinal 4 or higher throws. Enum ordinals are never negative, so
	 * only the upper bound is checked. A null lightIndex fails with NullPointerException on
	 * ordinal().
	 */
	public final int checkLightIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		if ((index = lightIndex.ordinal()) >= LIGHTS_COUNT)
		{
			throw new LightIndexOutOfBoundsException("Light index is out of bounds");
		}

		return (index);
	}

	/////////////////////////////////////////////////////////////////
	//
	public int getAmbientLightColorIndex()
	{
		// Every uniform getter returns -1 when the name is not an active uniform of the linked
		// program, for example when the shader compiler removed an unused one. glUniform calls
		// given location -1 do nothing, so a missing uniform is silently skipped rather than an
		// error.
		return (GLES20.glGetUniformLocation(program, glVariableNames.AmbientLightColor));
	}

	public int getBoneIndex(int boneIndex)
	{
		String boneName;

		// Names one element of the bone array, for example boneIndex 3 gives the Bones name
		// followed by "[3]". The index is not range checked, so an index past the array's length
		// yields -1 instead of an exception.
		boneName = glExtVariableNames.Bones + "[" + boneIndex + "]";
		return (GLES20.glGetUniformLocation(program, boneName));
	}

	public int getBoneNormalIndex(int boneIndex)
	{
		String boneName;

		// Uses the same element naming as getBoneIndex, but over the bone normal array, and is
		// likewise unchecked.
		boneName = glExtVariableNames.BoneNormals + "[" + boneIndex + "]";
		return (GLES20.glGetUniformLocation(program, boneName));
	}

	public int getColorIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.Color));
	}

	public int getDrawTextIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.DrawText));
	}

	public int getEffectParameterIndex(int effectParameterIndex)
	{
		String effectParameterName;

		// Same bracketed element naming as the bone getters; an out-of-range effectParameterIndex
		// simply gives -1.
		effectParameterName = glExtVariableNames.EffectParameters + "[" + effectParameterIndex + "]";
		return (GLES20.glGetUniformLocation(program, effectParameterName));
	}

	public int getHasBoneIdsIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.HasBoneIds));
	}

	public int getHasBoneWeightsIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.HasBoneWeights));
	}

	public int getHasColorIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.HasColor));
	}

	public int getHasNormalIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.HasNormal));
	}

	public int getHasTangentIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.HasTangent));
	}

	public int getHasTexCoordsIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.HasTexCoords));
	}

	public int getLightAmbientIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		// The light index is validated before any name is built, so a light beyond LIGHTS_COUNT
		// throws instead of quietly returning -1.
		index = checkLightIndex(lightIndex);

		// Names one field of one light struct in the array: the Lights name, then "[index].", then
		// the field name. For light ordinal 2 and LightAmbient this is Lights + "[2]." +
		// LightAmbient. The per-light getters below differ only in the field appended.
		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightAmbient));
	}

	public int getLightConstantAttenuationIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightConstantAttenuation));
	}

	public int getLightDiffuseIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightDiffuse));
	}

	public int getLightEnableIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightEnable));
	}

	public int getLightLinearAttenuationIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightLinearAttenuation));
	}

	public int getLightModelTwoSideEnableIndex()
	{
		// One uniform shared by all lights, so no light index is involved or checked.
		return (GLES20.glGetUniformLocation(program, glVariableNames.LightModelTwoSideEnable));
	}

	public int getLightPositionIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightPosition));
	}

	public int getLightQuadraticAttenuationIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightQuadraticAttenuation));
	}

	public int getLightSpecularIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightSpecular));
	}

	public int getLightSpotCutoffIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightSpotCutoff));
	}

	public int getLightSpotDirectionIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightSpotDirection));
	}

	public int getLightSpotExponentIndex(OpenGL.LightIndex lightIndex)
			throws LightIndexOutOfBoundsException
	{
		int index;

		index = checkLightIndex(lightIndex);

		return (GLES20.glGetUniformLocation(program, glVariableNames.Lights + "[" + index + "]." + glVariableNames.LightSpotExponent));
	}

	public int getLightingEnableIndex()
	{
		// A single global switch rather than a per-light field, so it takes no index.
		return (GLES20.glGetUniformLocation(program, glVariableNames.LightingEnable));
	}

	public int getMVPMatrixIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MVPMatrix));
	}

	public int getMaterialBackAmbientIndex()
	{
		// Back-face material values are addressed as struct members: the MaterialBack name, a dot,
		// then the field name. The front getters further down do the same with MaterialFront.
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialAmbient));
	}

	public int getMaterialBackBumpingIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialBumping));
	}

	public int getMaterialBackDiffuseIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialDiffuse));
	}

	public int getMaterialBackEmissionIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialEmission));
	}

	public int getMaterialBackHasAmbientMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialHasAmbientMap));
	}

	public int getMaterialBackHasBumpMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialHasBumpMap));
	}

	public int getMaterialBackHasDiffuseMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialHasDiffuseMap));
	}

	public int getMaterialBackHasOpacityMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialHasOpacityMap));
	}

	public int getMaterialBackShininessIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialShininess));
	}

	public int getMaterialBackSpecularIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glVariableNames.MaterialSpecular));
	}

	public int getMaterialBackUseDiffuseAsAmbientIndex()
	{
		// The struct name comes from the base table while the field name comes from the extension
		// table, so both tables must describe the same struct in the shader.
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glExtVariableNames.MaterialUseDiffuseAsAmbient));
	}

	public int getMaterialBackUseDiffuseAsBumpIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialBack + "." + glExtVariableNames.MaterialUseDiffuseAsBump));
	}

	public int getMaterialFrontAmbientEffectIndex()
	{
		// Unlike the material struct fields, the effect values and the map entries are looked up
		// as plain top-level names with no MaterialFront prefix. This class offers only front
		// variants of them.
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.MaterialFrontAmbientEffect));
	}

	public int getMaterialFrontAmbientIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialAmbient));
	}

	public int getMaterialFrontAmbientMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFrontAmbientMap));
	}

	public int getMaterialFrontBumpEffectIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.MaterialFrontBumpEffect));
	}

	public int getMaterialFrontBumpMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFrontBumpMap));
	}

	public int getMaterialFrontBumpingIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialBumping));
	}

	public int getMaterialFrontDiffuseEffectIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.MaterialFrontDiffuseEffect));
	}

	public int getMaterialFrontDiffuseIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialDiffuse));
	}

	public int getMaterialFrontDiffuseMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFrontDiffuseMap));
	}

	public int getMaterialFrontEmissionIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialEmission));
	}

	public int getMaterialFrontHasAmbientMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialHasAmbientMap));
	}

	public int getMaterialFrontHasBumpMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialHasBumpMap));
	}

	public int getMaterialFrontHasDiffuseMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialHasDiffuseMap));
	}

	public int getMaterialFrontHasOpacityMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialHasOpacityMap));
	}

	public int getMaterialFrontOpacityEffectIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.MaterialFrontOpacityEffect));
	}

	public int getMaterialFrontOpacityMapIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFrontOpacityMap));
	}

	public int getMaterialFrontShininessIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialShininess));
	}

	public int getMaterialFrontSpecularIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glVariableNames.MaterialSpecular));
	}

	public int getMaterialFrontUseDiffuseAsAmbientIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glExtVariableNames.MaterialUseDiffuseAsAmbient));
	}

	public int getMaterialFrontUseDiffuseAsBumpIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.MaterialFront + "." + glExtVariableNames.MaterialUseDiffuseAsBump));
	}

	public int getModelViewMatrixIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.ModelViewMatrix));
	}

	public int getNoisePatternScaleIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.NoisePatternScale));
	}

	public int getNoiseScaleIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.NoiseScale));
	}

	public int getNormalMatrixIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.NormalMatrix));
	}

	public int getProjectionMatrixIndex()
	{
		return (GLES20.glGetUniformLocation(program, glVariableNames.ProjectionMatrix));
	}

	public int getTextColorIndex()
	{
		return (GLES20.glGetUniformLocation(program, glExtVariableNames.TextColor));
	}

	public int getVertexBoneIdsIndex()
	{
		// Attribute getters use glGetAttribLocation instead. It returns -1 when the linked program
		// has no active attribute of that name, and that value is not a valid index for the vertex
		// attribute calls.
		return (GLES20.glGetAttribLocation(program, glExtVariableNames.AttributeBoneIds));
	}

	public int getVertexBoneWeightsIndex()
	{
		return (GLES20.glGetAttribLocation(program, glExtVariableNames.AttributeBoneWeights));
	}

	public int getVertexColorIndex()
	{
		return (GLES20.glGetAttribLocation(program, glVariableNames.AttributeColor));
	}

	public int getVertexNormalIndex()
	{
		return (GLES20.glGetAttribLocation(program, glVariableNames.AttributeNormal));
	}

	public int getVertexPositionIndex()
	{
		return (GLES20.glGetAttribLocation(program, glVariableNames.AttributePosition));
	}

	public int getVertexTangentIndex()
	{
		return (GLES20.glGetAttribLocation(program, glVariableNames.AttributeTangent));
	}

	public int getVertexTexCoordsIndex()
	{
		return (GLES20.glGetAttribLocation(program, glVariableNames.AttributeTexCoords));
	}

	/////////////////////////////////////////////////////////////////
	//
	public final boolean hasSufficientHardware(OpenGL.ShadersParameters shaderParameters)
	{
		int[] parameter;

		// As we know the required parameters of our shader in advance, we check
		// the implementation maximums
		//
		// We only need to make sure that they are equal to or exceed those specified

		parameter = new int[1];

		// The one-element array is reused for every query, and each check returns false as soon as
		// one required count exceeds the device maximum. For example, requiring 10 vertex
		// attributes where GL_MAX_VERTEX_ATTRIBS reports 8 fails here.
		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, parameter, 0);
		if (shaderParameters.VertexAttributesCount > parameter[0])
		{
			return (false);
		}

		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, parameter, 0);
		if (shaderParameters.VertexUniformVectorsCount > parameter[0])
		{
			return (false);
		}

		GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, parameter, 0);
		if (shaderParameters.FragmentUniformVectorsCount > parameter[0])
		{
			return (false);
		}

		GLES20.glGetIntegerv(GLES20.GL_MAX_VARYING_VECTORS, parameter, 0);
		if (shaderParameters.VaryingVectorsCount > parameter[0])
		{
			return (false);
		}

		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, parameter, 0);
		if (shaderParameters.TextureImageUnitsCount > parameter[0])
		{
			return (false);
		}

		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, parameter, 0);
		if (shaderParameters.VertexTextureImageUnitsCount > parameter[0])
		{
			return (false);
		}

		// Reached only when all six required counts are within the device limits; equal values
		// pass.
		return (true);
	}
	/**
	 * Returns a shader handle, or 0 when glCreateShader or compilation fails. On a compile failure
	 * the info log is written to the error log under debuggingTag and the shader is deleted, so a
	 * caller never receives a failed shader.
	 */
	public final int compileShader(String shaderData, int type, String debuggingTag)
	{
		int shader;
		int[] shaders;

		shader = GLES20.glCreateShader(type);
		if (shader != 0)
		{
			GLES20.glShaderSource(shader, shaderData);
			GLES20.glCompileShader(shader);

			// Check compile status
			shaders = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, shaders, 0);
			// A status of 0 is GL_FALSE, meaning compilation failed.
			if (shaders[0] == 0)
			{
				Log.e(debuggingTag, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}

		return (shader);
	}

	/**
	 * Returns a linked program handle, or 0. Unlike compileShader, it logs nothing on failure and
	 * deletes only the program. The shaders stay the caller's to free, and on success they remain
	 * attached to the program.
	 */
	public final int linkProgram(int vertexShader, int fragmentShader)
	{
		int program;
		int[] programs;

		program = GLES20.glCreateProgram();
		if (program != 0)
		{
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glLinkProgram(program);

			// Check link status
			programs = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, programs, 0);
			if (programs[0] == 0)
			{
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}

		return (program);
	}
}

/*
 * Wraps a Pixmap as a GL 2D texture, uploading either one image or a mipmap chain. The chain is
 * either generated by repeated halving or cut from a supplied strip. upload creates and fills the
 * GL texture; bind, unbind, applyFilters and delete then act on the stored textureId, so upload
 * must run before them. Filters chosen through setFilters apply only to textures without mipmaps,
 * while mipmapped ones always get the fixed mipmap filters. dispose frees only the pixmap; the GL
 * texture is released separately by delete.
 */
package com.evnoza.arnold.framework.impl;

import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.OpenGLUtils;
import com.evnoza.arnold.framework.gl.TexFactory;
import com.evnoza.arnold.framework.gl.Texture;

public class AndroidTexture implements Texture
{
	/////////////////////////////////////////////////////////////////
	//
	public static final OpenGL.FilterValue DEFAULT_MIN_FILTER = OpenGL.FilterValue.NEAREST;
	public static final OpenGL.FilterValue DEFAULT_MAG_FILTER = DEFAULT_MIN_FILTER;

	/**
	 * Mipmapped textures minify with linear sampling inside the nearest mip level and magnify
	 * linearly.
	 */
	public static final OpenGL.FilterValue MIPMAP_MIN_FILTER = OpenGL.FilterValue.LINEAR_MIP_MAP_NEAREST;
	public static final OpenGL.FilterValue MIPMAP_MAG_FILTER = OpenGL.FilterValue.LINEAR;

	/////////////////////////////////////////////////////////////////
	//
	public final Pixmap pixmap;
	/**
	 * Stays 0 until upload creates the GL texture, and also stays unchanged if upload returns
	 * early because the size query gave 0 or less.
	 */
	public int textureId;
	public TexFactory.MipMap mipMap;
	/**
	 * Strip of ready-made mip levels used by INCLUDED mode; null makes that mode fall back to
	 * halving.
	 */
	public Pixmap mipMapSource;
	public OpenGL.FilterValue minFilter;
	public OpenGL.FilterValue magFilter;

	/////////////////////////////////////////////////////////////////
	//
	public AndroidTexture(Pixmap pixmap, TexFactory.MipMap mipMap, Pixmap mipMapSource)
	{
		this.pixmap = pixmap;
		this.mipMap = mipMap;
		this.mipMapSource = mipMapSource;
		minFilter = DEFAULT_MIN_FILTER;
		magFilter = DEFAULT_MAG_FILTER;
	}

	/////////////////////////////////////////////////////////////////
	//
	@Override
	public void dispose()
	{
		pixmap.dispose();
	}

	@Override
	public float getHeight()
	{
		return (pixmap.getHeight());
	}

	@Override
	public float getWidth()
	{
		return (pixmap.getWidth());
	}

	@Override
	public void upload(OpenGL gl, OpenGLUtils glUtils)
	{
		uploadTexture(gl, glUtils);
	}

	@Override
	public void applyFilters(OpenGL gl)
	{
		if (mipMap == TexFactory.MipMap.NONE)
		{
			applyCurrentFilters(gl);
		}
		else
		{
			applyMipMapFilters(gl);
		}
	}

	@Override
	public void bind(OpenGL gl, OpenGLExt glExt)
	{
		bindTextureId(gl);
	}

	@Override
	public void delete(OpenGL gl)
	{
		deleteTextureId(gl);
	}

	@Override
	public void unbind(OpenGL gl, OpenGLExt glExt)
	{
		unbindTextureId(gl);
	}

	@Override
	public void setFilters(OpenGL.FilterValue minFilter, OpenGL.FilterValue magFilter)
	{
		// Mipmapped textures ignore the request, because applyFilters never reads these fields for
		// them.
		if (mipMap == TexFactory.MipMap.NONE)
		{
			this.minFilter = minFilter;
			this.magFilter = magFilter;
		}
	}

	/////////////////////////////////////////////////////////////////
	//
	public final void uploadTexture(OpenGL gl, OpenGLUtils glUtils)
	{
		float width, height, maxTextureSize;
		int[] textureIds = new int[1];

		width = pixmap.getWidth();
		height = pixmap.getHeight();

		maxTextureSize = gl.glGetMaxTextureSize();
		// A non-positive limit returns before any texture object is generated, leaving textureId
		// untouched.
		if (maxTextureSize <= 0)
		{
			return;
		}
		// Each side is clamped on its own, so the aspect ratio is not kept. For example, 4096x1024
		// with a 2048 limit becomes 2048x1024, resized in place on the shared pixmap.
		if ((width > maxTextureSize) || (height > maxTextureSize))
		{
			width = Math.min(width, maxTextureSize);
			height = Math.min(height, maxTextureSize);

			pixmap.resize(width, height);
		}

		// Create texture object
		gl.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];
		// Bound first because the filter and image uploads that follow act on the currently bound
		// 2D texture.
		bindTextureId(gl);

		// Upload all mipmaps according to given parameters
		switch (mipMap)
		{
		case NONE:
			applyCurrentFilters(gl);
			glUtils.texImage2D(0, pixmap, 0);
			break;

		case CREATE:
			applyMipMapFilters(gl);
			uploadHalvingMipMaps(glUtils, pixmap);
			break;

		case INCLUDED:
			applyMipMapFilters(gl);
			uploadIncludedMipMaps(glUtils, pixmap, mipMapSource);
			break;
		}

		// Unbind texture
		unbindTextureId(gl);
	}

	/**
	 * Uploads the pixmap as level 0 and then halves it until the height would drop below 1. An
	 * 8-pixel-high image gives levels 0 to 3 at heights 8, 4, 2 and 1.
	 */
	public final void uploadHalvingMipMaps(OpenGLUtils glUtils, Pixmap pixmap)
	{
		Pixmap source, target;
		float halfHeight;
		int level;

		halfHeight = pixmap.getHeight() / 2.0f;
		level = 0;
		target = source = pixmap;

		glUtils.texImage2D(level, pixmap, 0);

		while (halfHeight >= 1.0f)
		{
			++level;

			target = source.getScaledCopy(0.5f);
			glUtils.texImage2D(level, target, 0);
			halfHeight /= 2.0f;

			// The source at level 1 is the caller's pixmap, which must survive, so intermediate
			// copies are freed only from level 2 on. The last copy is freed after the loop.
			if (level > 1)
			{
				source.dispose();
			}

			source = target;
		}

		if (level > 0)
		{
			target.dispose();
		}
	}

	/**
	 * Expects the strip to hold square levels side by side, each half the previous size, starting
	 * at x 0. With a strip 64 high, level 1 is the 64 square at x 0, level 2 is the 32 square at x
	 * 64, level 3 is the 16 square at x 96, and so on down to 1.
	 */
	public final void uploadIncludedMipMaps(OpenGLUtils glUtils, Pixmap pixmap, Pixmap mipMaps)
	{
		int level;
		float x, size;

		if (mipMaps == null)
		{
			uploadHalvingMipMaps(glUtils, pixmap);
			return;
		}

		glUtils.texImage2D(0, pixmap, 0);

		level = 0;
		size = mipMaps.getHeight();
		x = 0;

		// Size is a float, so the loop ends once halving drops it below 1.
		while (size >= 1)
		{
			++level;

			Pixmap temp;

			temp = mipMaps.copyArea(x, 0, size, size);
			glUtils.texImage2D(level, temp, 0);
			x += size;
			size /= 2;
			temp.dispose();
		}
	}

	public final void applyCurrentFilters(OpenGL gl)
	{
		gl.glTex2DParameter(OpenGL.FilterType.MIN, minFilter);
		gl.glTex2DParameter(OpenGL.FilterType.MAG, magFilter);
	}

	public final void applyMipMapFilters(OpenGL gl)
	{
		gl.glTex2DParameter(OpenGL.FilterType.MIN, MIPMAP_MIN_FILTER);
		gl.glTex2DParameter(OpenGL.FilterType.MAG, MIPMAP_MAG_FILTER);
	}

	public final void bindTextureId(OpenGL gl)
	{
		gl.glBindTexture2D(textureId);
	}

	public final void unbindTextureId(OpenGL gl)
	{
		gl.glBindTexture2D(0);
	}

	public final void deleteTextureId(OpenGL gl)
	{
		gl.glDeleteTextures(1, new int[] { textureId }, 0);
	}
}

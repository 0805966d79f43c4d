/*
 * Holds the game app's configuration as public mutable fields that start at default values, each
 * paired with a getter that returns the field and a setter that assigns it unchanged, with no
 * validation or copying. The shader-naming and shader-parameter fields start out pointing at
 * static default instances, so every Presettings shares those same objects until a setter replaces
 * the reference. Pixmap formats start as RGB565 for the canvas background and ARGB4444 for the top
 * layers.
 */
package com.evnoza.arnold.framework;

import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;

/**
 * Settings of the game app with their default values, adjustable through setters.
 */

public class Presettings {

    /*
     * Default values.
     */
    public static final Pixmap.Format rgb565Format = Pixmap.Format.RGB565;
    public static final Pixmap.Format argb4444Format = Pixmap.Format.ARGB4444;

    /**
     * These three static instances are created once per class load and are referenced by the
     * instance fields below, so any Presettings that has not called the matching setter uses the
     * same object as all others.
     */
    public static final OpenGL.ShadersVariablesNames defaultShadersVariablesNames = new OpenGL.ShadersVariablesNames();
    public static final OpenGLExt.ShadersVariablesNames defaultShadersVariablesNamesExt = new OpenGLExt.ShadersVariablesNames();
    public static final OpenGL.ShadersParameters defaultShadersParameters = new OpenGL.ShadersParameters();

    public boolean useAccelerometer = true;

    public boolean useKeyboard = true;

    public boolean useTouchscreen = true;

    /**
     * Default number of drawing layers is 1.
     */
    public int layersCount = 1;

    /**
     * Off by default; the two predefined side sizes below are paired with this flag.
     */
    public boolean simulatePredefinedDimensions = false;

    /**
     * The wide side defaults to 480 and the narrow side to 320; the setters store any float, so
     * nothing keeps the wide value above the narrow one.
     */
    public float screenWideSidePredefinedSize = 480;
    public float screenNarrowSidePredefinedSize = 320;

    /**
     * Background and top layers have separate formats: the background defaults to RGB565, and the
     * top layers default to ARGB4444, which has an alpha channel.
     */
    public Pixmap.Format canvasGraphicsBackgroundFormat = rgb565Format;

    public Pixmap.Format canvasGraphicsTopLayersFormat = argb4444Format;

    /**
     * Defaults to 1; setGLVersion stores any int as given.
     */
    public int glVersion = 1;

    public String vertexShaderSourceCode = "";

    public String fragmentShaderSourceCode = "";

    /**
     * Assigned the shared static default rather than a new instance, so all instances share one
     * object until setShadersVariablesNames is called.
     */
    public OpenGL.ShadersVariablesNames shadersVariablesNames = defaultShadersVariablesNames;

    public OpenGLExt.ShadersVariablesNames shadersVariablesNamesExt = defaultShadersVariablesNamesExt;

    public OpenGL.ShadersParameters shadersParameters = defaultShadersParameters;

    public String glLogTag = "GLInfo";

    public int soundPoolMaxStreamsCount = 30;//Default max amount of streams

    public Pixmap.Format getCanvasGraphicsBackgroundFormat() {
        return canvasGraphicsBackgroundFormat;
    }

    public Pixmap.Format getCanvasGraphicsTopLayersFormat() {
        return canvasGraphicsTopLayersFormat;
    }

    public String getFragmentShaderSourceCode() {
        return fragmentShaderSourceCode;
    }

    public String getGLLogTag() {
        return glLogTag;
    }

    public int getGLVersion() {
        return glVersion;
    }

    public int getLayersCount() {
        return layersCount;
    }

    public float getScreenNarrowSidePredefinedSize() {
        return screenNarrowSidePredefinedSize;
    }

    public float getScreenWideSidePredefinedSize() {
        return screenWideSidePredefinedSize;
    }

    public OpenGL.ShadersParameters getShadersParameters() {
        return shadersParameters;
    }

    public OpenGL.ShadersVariablesNames getShadersVariablesNames() {
        return shadersVariablesNames;
    }

    public OpenGLExt.ShadersVariablesNames getShadersVariablesNamesExt() {
        return shadersVariablesNamesExt;
    }

    /**
     * Named with the get prefix instead of is, like the other boolean getters in this class.
     */
    public boolean getSimulatePredefinedDimensions() {
        return simulatePredefinedDimensions;
    }

    public int getSoundPoolMaxStreamsCount() {
        return soundPoolMaxStreamsCount;
    }

    public boolean getUseAccelerometer() {
        return useAccelerometer;
    }

    public boolean getUseKeyboard() {
        return useKeyboard;
    }

    public boolean getUseTouchscreen() {
        return useTouchscreen;
    }

    public String getVertexShaderSourceCode() {
        return vertexShaderSourceCode;
    }

    /**
     * Assigns the reference directly; passing null replaces the RGB565 default with null.
     */
    public void setCanvasGraphicsBackgroundFormat(Pixmap.Format canvasGraphicsBackgroundFormat) {
        this.canvasGraphicsBackgroundFormat = canvasGraphicsBackgroundFormat;
    }

    public void setCanvasGraphicsTopLayersFormat(Pixmap.Format canvasGraphicsTopLayersFormat) {
        this.canvasGraphicsTopLayersFormat = canvasGraphicsTopLayersFormat;
    }

    /**
     * @param fragmentShaderSourceCode String with source code of fragment shader
     */
    public void setFragmentShaderSourceCode(String fragmentShaderSourceCode) {
        this.fragmentShaderSourceCode = fragmentShaderSourceCode;
    }

    /**
     * @param tag New log tag
     */
    public void setGLLogTag(String tag) {
        this.glLogTag = tag;
    }

    public void setGLVersion(int glVersion) {
        this.glVersion = glVersion;
    }

    /**
     * Stores the count as given, with no check for zero or negative values against the default of
     * 1.
     */
    public void setLayersCount(int layersCount) {
        this.layersCount = layersCount;
    }

    public void setScreenNarrowSidePredefinedSize(float screenNarrowSidePredefinedSize) {
        this.screenNarrowSidePredefinedSize = screenNarrowSidePredefinedSize;
    }

    public void setScreenWideSidePredefinedSize(float screenWideSidePredefinedSize) {
        this.screenWideSidePredefinedSize = screenWideSidePredefinedSize;
    }

    /**
     * Replacing the reference here leaves the static defaultShadersParameters unchanged for other
     * instances.
     */
    public void setShadersParameters(OpenGL.ShadersParameters shadersParameters) {
        this.shadersParameters = shadersParameters;
    }

    /**
     * @param shadersVariablesNames Parameters for naming variables in shaders
     */
    public void setShadersVariablesNames(OpenGL.ShadersVariablesNames shadersVariablesNames) {
        // Only this instance's reference changes; defaultShadersVariablesNames stays the object
        // held by other instances.
        this.shadersVariablesNames = shadersVariablesNames;
    }

    public void setShadersVariablesNamesExt(OpenGLExt.ShadersVariablesNames shadersVariablesNamesExt) {
        this.shadersVariablesNamesExt = shadersVariablesNamesExt;
    }

    public void setSimulatePredefinedDimensions(boolean simulatePredefinedDimensions) {
        this.simulatePredefinedDimensions = simulatePredefinedDimensions;
    }

    /**
     * Overrides the default of 30 as given, without a range check.
     */
    public void setSoundPoolMaxStreamsCount(int soundPoolMaxStreamsCount) {
        this.soundPoolMaxStreamsCount = soundPoolMaxStreamsCount;
    }

    public void setUseAccelerometer(boolean useAccelerometer) {
        this.useAccelerometer = useAccelerometer;
    }

    public void setUseKeyboard(boolean useKeyboard) {
        this.useKeyboard = useKeyboard;
    }

    public void setUseTouchscreen(boolean useTouchscreen) {
        this.useTouchscreen = useTouchscreen;
    }

    /**
     * @param vertexShaderSourceCode String with source code of vertex shader
     */
    public void setVertexShaderSourceCode(String vertexShaderSourceCode) {
        this.vertexShaderSourceCode = vertexShaderSourceCode;
    }
}

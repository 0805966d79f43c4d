package com.evnoza.arnold.framework.impl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnoza.arnold.framework.GameApp;
import com.evnoza.arnold.framework.Presettings;
import com.evnoza.arnold.framework.gl.GLGameFragment;
import com.evnoza.arnold.framework.gl.GLGraphics;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.NullGLGraphics;

/**
 * This is an extension of {@link AndroidBlindGameFragment}, which supports OpenGL game rendering.
 *
 * @see AndroidBlindGameFragment
 * @see GLGameFragment
 */
public abstract class AndroidGLGameFragment extends AndroidBlindGameFragment implements GLGameFragment, GLSurfaceView.Renderer {

    /**
     * This is a class of possible states of OpenGL part of the fragment.
     */
    public enum GLGameState {

        /**
         * This is a state of OpenGL part of the fragment, which corresponds to initialization
         * of OpenGL part.
         */
        INITIALIZING,

        /**
         * This is a state of OpenGL part of the fragment, which corresponds to rendering
         * of the fragment by OpenGL.
         */
        RUNNING,

        /**
         * This is a state of OpenGl part of the fragment, which corresponds to temporal pause of
         * rendering.
         */
        PAUSED,

        /**
         * This is a state of OpenGL part of the fragment, which corresponds to ending of the
         * fragment -
         * the moment before it finishes.
         */
        FINISHED,

        /**
         * This is a state of OpenGL part of the fragment, which corresponds to idle state
         * of current screen.
         */
        IDLE,

        /**
         * This is a state of OpenGL part of the fragment, which corresponds to error of
         * the OpenGL part of the fragment.
         */
        ERROR
    };

    /**
     * This is a timestamp of the last rendering event.
     */
    public long lastFrameTime;

    /**
     * {@link GLGraphics} implementation of current version.
     */
    public GLGraphics graphics;

    /**
     * {@link GLSurfaceView} for current fragment.
     */
    public GLSurfaceView glSurfaceView;

    /**
     * Version of OpenGL ES, which used in the fragment.
     */
    public int glEsVersion;

    /**
     * State of OpenGl part of the fragment.
     */
    public GLGameState state;

    /**
     * Synchronization object for rendering and init logic synchronization.
     */
    public final Object lock = new Object();

    /**
     * Whether the {@link GLSurfaceView} is currently resumed.
     */
    public volatile boolean glResumed;

    /**
     * Flag that the surface changed and the current screen has to be resumed again.
     */
    public volatile boolean surfaceChanged;

    /**
     * Active state of the corresponding screen.
     */
    public volatile boolean screenActive;

    /**
     * Resumes the {@link GLSurfaceView} of the fragment, if it is not resumed yet.
     */
    public final void resumeRendering() {
        // The guard keeps GLSurfaceView.onResume from running twice in a row. pauseRendering
        // clears the flag, so resume and pause calls stay paired.
        if(!glResumed) {
            glSurfaceView.onResume();
            glResumed = true;
        }
    }

    /**
     * Starting rendering of the fragment if it was resumed in
     * multi-window mode.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void resumeInMultiWindow() {
        // isInMultiWindowMode needs API 24. A detached fragment has a null activity, and then
        // rendering is not resumed here.
        Activity activity = getActivity();
        if(activity != null && activity.isInMultiWindowMode()) {
            resumeRendering();
        }
    }

    /**
     * Completely pauses the OpenGL rendering part of the fragment,
     * setting state to {@link GLGameState#PAUSED} or {@link GLGameState#FINISHED}.
     */
    public final void pauseRendering() {
        // The flag is cleared before waiting, so a second pause call returns at once instead of
        // waiting again.
        if(glResumed) {
            glResumed = false;

            // Wait for the OpenGL rendering thread to enter the IDLE state.
            synchronized(lock) {
                // Only a RUNNING renderer is asked to stop. In INITIALIZING, IDLE or ERROR,
                // onDrawFrame never calls notifyAll, so waiting is skipped. A null or finishing
                // activity gets FINISHED instead of PAUSED.
                if(state == GLGameState.RUNNING) {
                    Activity activity = getActivity();
                    if(activity != null && !activity.isFinishing()) {
                        state = GLGameState.PAUSED;
                    }
                    else {
                        state = GLGameState.FINISHED;
                    }
                    // wait until correct state will be set by the rendering thread.
                    while(true) {
                        // wait releases the lock so the render thread can set IDLE and notify.
                        // Interrupts are ignored and waiting continues.
                        try {
                            lock.wait();
                            break;
                        }
                        catch(InterruptedException e) {
                            // do nothing
                        }
                    }
                }
            }
            // The surface is paused only after the render thread has answered, so the screen's
            // pause() has already run on the render thread.
            glSurfaceView.onPause();
        }
    }

    /**
     * Creates an {@link View} for graphical output of the fragment content.
     *
     * @param screenWidth Screen width that will be used in the fragment content.
     * @param screenHeight Screen height that will be used in the fragment content.
     *
     * @return {@link View}, which will be added to the Activity layout as a content of
     * the fragment.
     */
    @Override
    public View createView(final float screenWidth, final float screenHeight) {

        // Create GLSurfaceView.
        Activity activity = getActivity();
        // glEsVersion must be chosen before this runs. onCreateView sets it before delegating to
        // super.
        glSurfaceView = new GLSurfaceView(activity);
        // GLSurfaceView requires the client version before setRenderer. Version 1 keeps the
        // default context.
        if(glEsVersion >= 2) {
            glSurfaceView.setEGLContextClientVersion(glEsVersion);
        }
        // setRenderer starts the render thread. onSurfaceCreated, onSurfaceChanged and onDrawFrame
        // of this fragment run on it.
        glSurfaceView.setRenderer(this);

        // return GLSurfaceView as content view for the game.
        return glSurfaceView;
    }

    /**
     * Pauses the OpenGL part of the fragment, if it is not paused.
     */
    @Override
    public void pausing() {
        // If android version in 7 and above we will use another pause logic for OpenGl.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a paused activity can still be visible in multi-window mode, so
            // rendering continues then and stopping() pauses it instead.
            pauseInMultiWindow();
        }

        // Handle pause for pre 7 Android versions.
        else {
            pauseRendering();
        }
    }

    /**
     * Resumes the OpenGL part of the fragment, if it is paused.
     */
    @Override
    public void resuming() {
        // resumeRendering does nothing if already resumed, so repeated resume calls are harmless.
        resumeRendering();
    }

    /**
     * Starts the current screen of the fragment and, in multi-window mode,
     * resumes rendering.
     */
    @Override
    public void starting() {
        getCurrentScreen().start();

        // This mirrors pausing(): rendering that kept running in multi-window mode is resumed on
        // start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resumeInMultiWindow();
        }
    }

    /**
     * Completely pauses the OpenGl part of the fragment and stops
     * current screen.
     */
    @Override
    public void stopping() {
        // Pause OpenGL part.
        pauseRendering();

        // pauseRendering runs first so the render thread no longer draws the screen when it is
        // stopped.
        getCurrentScreen().stop();
    }

    /**
     * Completely pauses the OpenGl part of the fragment
     * and disposes fragment resources.
     */
    @Override
    public void destroying() {
        // Pause OpenGL part.
        pauseRendering();

        // Release android graphic resourses.
        releaseGraphics();

        // Dispose current screen.
        getCurrentScreen().dispose();
    }

    /**
     * Pauses rendering unless the activity is in multi window mode.
     * The method is used for multi window support.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public final void pauseInMultiWindow() {
        Activity activity = getActivity();
        // A detached fragment with no activity always pauses.
        if(activity == null || !activity.isInMultiWindowMode()) {
            pauseRendering();
        }
    }

    /**
     * Releases the OpenGL graphics of the fragment.
     */
    public final void releaseGraphics() {
        // A NullGLGraphics or null field is left untouched. After failed setup the graphics stay
        // non-null.
        GLGraphics graphics = this.graphics;
        if(graphics instanceof AndroidGLGraphics) {
            ((AndroidGLGraphics)graphics).release();
            // From here getGLGraphics returns null until onSurfaceCreated builds new graphics.
            this.graphics = null;
        }
    }

    /**
     * Notify host activity, that OpenGl support for current fragment
     * failed and user should handle it.
     */
    public final void notifyGLSetupFailed()
    {
        Activity activity = getActivity();
        // The host opts in by implementing the listener. This is called from onSurfaceCreated, so
        // the listener runs on the render thread, not the UI thread.
        if(activity instanceof OnSetupGLGameFragmentFailListener) {
            OnSetupGLGameFragmentFailListener l = (OnSetupGLGameFragmentFailListener)activity;
            l.onSetupGLGameFragmentFail();
        }
    }

    /**
     * Gives current OpenGL graphics implementation to use with screens of
     * this game fragment.
     *
     * @return Current OpenGL graphics implementation.
     */
    @Override
    public GLGraphics getGLGraphics() {
        // This is null before the first onSurfaceCreated and after releaseGraphics.
        return graphics;
    }

    /**
     * Resets the OpenGL state, chooses the OpenGL ES version and creates the view
     * of the fragment.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any
     *                 views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI
     *                  should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     *
     * @return View of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reset OpenGL state to initializing.
        state = GLGameState.INITIALIZING;
        // surfaceChanged starts true so the first RUNNING frame calls the screen's resume().
        // screenActive is false, so no pause() precedes it.
        screenActive = false;
        surfaceChanged = true;
        glResumed = false;

        // Updates required version for OpenGL ES.
        AndroidGameApp androidGameApp = (AndroidGameApp)getGameApp();
        if(androidGameApp != null)
        {
            // ES 1 is the default. ES 2 is used only if presettings ask for 2 or more and the
            // device reports it. A presettings value of 3 still yields 2. A null app keeps the
            // previous version.
            glEsVersion = 1;
            if(androidGameApp.getPresettings().getGLVersion() >= 2) {
                ActivityManager am = (ActivityManager)androidGameApp.getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo info = am.getDeviceConfigurationInfo();
                // reqGlEsVersion holds the major version in the upper 16 bits: 0x20000 is 2.0, and
                // 0x30000 (3.0) also passes.
                boolean supportsGL2 = info.reqGlEsVersion >= 0x20000;
                if(supportsGL2) {
                    glEsVersion = 2;
                }
            }
        }

        // Continue view creation.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Main render method for OpenGL.
     */
    @Override
    public void onDrawFrame(GL10 glUnused) {
        GLGameState tempState;
        synchronized(lock) {
            // State is copied under the lock and acted on outside it, so update and present never
            // hold the lock that pauseRendering waits on.
            tempState = state;
        }

        // Continue rendering until android application will pause the OpenGL thread or
        // until fragment would pass to pause state.
        if(tempState == GLGameState.RUNNING) {
            // Resume the current screen after the surface changed.
            if(surfaceChanged) {
                // After a surface change an active screen gets pause() then resume(), the same
                // sequence as a real pause.
                if(screenActive) {
                    getCurrentScreen().pause();
                }

                getCurrentScreen().resume();
                surfaceChanged = false;
                screenActive = true;

                // Assign the current frame time to iterate correctly.
                lastFrameTime = System.nanoTime();
            }

            // Nanoseconds become seconds: 16,666,667 ns gives about 0.0167 s at 60 fps.
            float deltaTime = (System.nanoTime() - lastFrameTime) / 1000000000.0f;
            lastFrameTime = System.nanoTime();

            getCurrentScreen().update(deltaTime);
            getCurrentScreen().present(deltaTime);
        }

        // Handle PAUSED and FINISHED OpenGL states.
        else if(tempState == GLGameState.PAUSED) {
            // The screen pauses on the render thread, before pauseRendering lets
            // glSurfaceView.onPause proceed.
            getCurrentScreen().pause();

            synchronized(lock) {
                // IDLE stops all further frame work. Only onSurfaceCreated sets RUNNING again.
                state = GLGameState.IDLE;

                // Notify all threads waiting on lock (in android app pause
                // thread is waiting) that state is set.
                lock.notifyAll();
            }
        }
        else if(tempState == GLGameState.FINISHED) {
            // This is handled exactly like PAUSED. The two states differ only in why the UI thread
            // is waiting.
            getCurrentScreen().pause();

            synchronized(lock) {
                state = GLGameState.IDLE;

                // Notify all threads waiting on lock (in fragment end
                // thread is waiting) that state is set.
                lock.notifyAll();
            }
        }
    }

    /**
     * Called if the geometry of the graphics surface changes, or
     * when it is created for the first time.
     *
     * @param glUnused GL interface that may be used.
     * @param width New width of the {@link GLSurfaceView}.
     * @param height New height of the {@link GLSurfaceView}.
     */
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // The next RUNNING frame sees the flag and re-resumes the screen.
        surfaceChanged = true;
    }

    /**
     * Called when the surface is created or recreated. Creates the graphics
     * implementation for the chosen OpenGL ES version.
     *
     * @param glUnused GL interface that may be used.
     * @param config The EGLConfig of the created surface.
     */
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // If the app is null, graphics are not rebuilt, yet the state below still becomes RUNNING.
        if(glEsVersion >= 2) {
            GameApp gameApp = getGameApp();

            if(gameApp != null) {
                Presettings presettings = gameApp.getPresettings();
                String vertexShaderSourceCode = presettings.getVertexShaderSourceCode();
                String fragmentShaderSourceCode = presettings.getFragmentShaderSourceCode();
                OpenGL.ShadersVariablesNames shadersVariablesNames = presettings.getShadersVariablesNames();
                OpenGLExt.ShadersVariablesNames shadersVariablesNamesExt = presettings.getShadersVariablesNamesExt();
                OpenGL.ShadersParameters shadersParameters = presettings.getShadersParameters();
                String glLogTag = presettings.getGLLogTag();

                // Re-creating graphics - with correct parameters
                try {
                    // A new instance is built on every surface creation, since GL objects from a
                    // lost context are no longer valid.
                    graphics = new AndroidGL20Graphics(glSurfaceView, glUnused, vertexShaderSourceCode,
                            fragmentShaderSourceCode, shadersVariablesNames, shadersVariablesNamesExt,
                            shadersParameters, glLogTag);
                }

                // Can't create and compile OpenGL 20 shaders.
                catch(ShaderException e) {
                    // Fictive stub GLGaphics implementation
                    // which helps avoid checking on null.
                    graphics = new NullGLGraphics();

                    // Set fragment state to ERROR.
                    synchronized(lock) {
                        // In ERROR, onDrawFrame neither draws nor notifies, and pauseRendering
                        // skips its wait. Only onCreateView resets it.
                        state = GLGameState.ERROR;
                    }

                    // This runs on the render thread.
                    notifyGLSetupFailed();
                }
            }
        }
        else {
            graphics = new AndroidGL10Graphics(glSurfaceView, glUnused);
        }

        synchronized(lock) {
            // Keep the ERROR state if creating the graphics failed.
            if(state != GLGameState.ERROR) {
                // ERROR set during this call or earlier is never overwritten here.
                state = GLGameState.RUNNING;
            }
        }
    }
}

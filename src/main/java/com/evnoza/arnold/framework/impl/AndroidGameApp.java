package com.evnoza.arnold.framework.impl;

import android.app.Application;

import com.evnoza.arnold.framework.AssetsLoader;
import com.evnoza.arnold.framework.FileIO;
import com.evnoza.arnold.framework.GameApp;
import com.evnoza.arnold.framework.PicsFactory;
import com.evnoza.arnold.framework.Presettings;

/**
 * Android base implementation of {@link GameApp}.
 */
public class AndroidGameApp extends Application implements GameApp {

    /**
     * {@link FileIO} instance, which is used to communicate with file-system in
     * current implementation.
     */
    public FileIO fileIO;

    /**
     * {@link AssetsLoader} instance, which is used to communicate with assets in
     * current implementation.
     */
    public AssetsLoader assetsLoader;

    /**
     * {@link PicsFactory} instance, which is used to create
     * paintings for the canvas-based graphics functionality in the
     * framework.
     */
    public PicsFactory picsFactory;

    /**
     * {@link Presettings} of the application.
     */
    public Presettings presettings;

    /**
     * Creates the presettings and the concrete modules from android implementation
     * of framework, then invokes the configuration methods.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Presettings exist before any module. configuratingWithoutRes runs first because the
        // assets loader reads the sound pool stream count from it.
        presettings = new Presettings();
        configuratingWithoutRes(presettings);

        // Create file IO for current game.
        fileIO = new AndroidFileIO(this);

        // Create assets loader for current game.
        assetsLoader = new AndroidAssetsLoader(this, presettings.getSoundPoolMaxStreamsCount());

        // Create pics factory for current game.
        picsFactory = new AndroidPicsFactory();

        // Invoke user configuration method.
        configurating(presettings);
    }

    /**
     * Gives current {@link AssetsLoader} implementation for the application.
     *
     * @return Current {@link AssetsLoader} implementation.
     */
    @Override
    public AssetsLoader getAssetsLoader() {
        // This is null until onCreate has run.
        return assetsLoader;
    }

    /**
     * Gives current {@link FileIO} implementation for the application.
     *
     * @return Current {@link FileIO} implementation.
     */
    @Override
    public FileIO getFileIO() {
        return fileIO;
    }

    /**
     * Returns current {@link PicsFactory} implementation for the application.
     *
     * @return Current {@link PicsFactory} implementation.
     */
    @Override
    public PicsFactory getPicsFactory() {
        return picsFactory;
    }

    /**
     * Returns the object filled by both configuration hooks. The GL fragment reads the GL version
     * and shader settings from it.
     */
    @Override
    public Presettings getPresettings() {
        return presettings;
    }

    /**
     * Defines application configuration explicitly in subclasses.
     * The method is called from {@code onCreate} override when default modules
     * constructed and ready to use.
     *
     * @param presettings object to fill required presettings values.
     */
    public void configurating(Presettings presettings) {

    }

    /**
     * Defines application configuration related to {@link Presettings}
     * configuration settings which are unrelated to resources usage.
     *
     * @param presettings configuration object for the application.
     */
    public void configuratingWithoutRes(Presettings presettings) {
    }
}

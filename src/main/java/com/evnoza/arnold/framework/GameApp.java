package com.evnoza.arnold.framework;

/**
 * <p>The application's shared game services.</p>
 */
public interface GameApp {

    AssetsLoader getAssetsLoader();

    FileIO getFileIO();

    PicsFactory getPicsFactory();

    Presettings getPresettings();
}

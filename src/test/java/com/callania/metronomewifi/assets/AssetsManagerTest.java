package com.callania.metronomewifi.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsManagerTest {

    /** Loads the assets as the splash does, and waits for them (sounds report on the main looper). */
    public static void loadAssets(App app) {
        app.getAssetsManager().ensureAssetsLoading(false);
        AppStarter.idleUntil(() -> app.getGraphicAssets().getState() == GraphicAssets.State.READY,
                10_000, "the assets");
    }

    @Test
    public void loadsSoundsModelsTexturesAndFonts() {
        App app = AppStarter.app();

        loadAssets(app);

        assertEquals(SoundAssets.State.READY, app.getSoundAssets().getState());
        assertEquals(GraphicAssets.State.READY, app.getGraphicAssets().getState());
        assertNotNull(app.getGraphicAssets().pigModel);
        assertNotNull(app.getGraphicAssets().glFont);
    }
}

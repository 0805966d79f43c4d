package com.callania.metronomewifi.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callania.metronomewifi.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsManagerTest {

    /** Loads the assets as the splash does, and waits for them as it does (sounds report on the main looper). */
    public static void loadAssets(App app) throws InterruptedException {
        app.getAssetsManager().ensureAssetsLoading(false);
        for (int i = 0; i < 200 && app.getGraphicAssets().getState() != GraphicAssets.State.READY; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void loadsSoundsModelsTexturesAndFonts() throws InterruptedException {
        App app = (App) RuntimeEnvironment.getApplication();

        loadAssets(app);

        assertEquals(SoundAssets.State.READY, app.getSoundAssets().getState());
        assertEquals(GraphicAssets.State.READY, app.getGraphicAssets().getState());
        assertNotNull(app.getGraphicAssets().pigModel);
        assertNotNull(app.getGraphicAssets().glFont);
    }
}

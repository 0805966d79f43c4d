/*
 * Starting the launcher must load both the sound assets and the graphic assets until each reports
 * READY. The test then checks one sample loaded sound, the Pendulum unit of the metronome model,
 * one texture region and the GL font.
 */
package com.callania.metronomewifi.assets;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.AppStarter;
import com.evnoza.arnold.framework.gl.model.ModelUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsManagerTest {

    @Test
    public void appStartLoadsSoundsModelsTexturesAndFonts() {
        App app = AppStarter.app();

        // Loading starts from the launcher and runs in the background, so the test idles until
        // both asset groups are READY, within the timeout.
        AppStarter.startLauncher();
        AppStarter.idleUntil(() -> app.getSoundAssets().getState() == SoundAssets.State.READY
                && app.getGraphicAssets().getState() == GraphicAssets.State.READY, 10_000, "the assets");

        GraphicAssets graphics = app.getGraphicAssets();
        assertNotNull(app.getSoundAssets().pigSorrow);
        // findUnit returns EMPTY_UNIT when no unit has the name, so this inequality proves that
        // the model contains a Pendulum.
        assertNotEquals(ModelUnit.EMPTY_UNIT, graphics.metronomeModel.findUnit("Pendulum"));
        assertNotNull(graphics.coinFiveEuroDonatingRegion);
        assertNotNull(graphics.glFont);
    }
}

/*
 * Checks that each control on the Settings screen takes effect at once in the component that reads
 * it and is also stored. Fresh settings objects are built to read the values back, as a restart
 * would. Turning on the black background must recreate the main activity with the alternative
 * colours on both the Settings and Editor screens. A tapped rhythm on the screen's bottom space
 * toggles the Log row in the navigation drawer.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.callania.metronomewifi.network.SynchronizationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void storesEachSettingAndHandsItToItsReader() {
        ActivityController<MainActivity> main = AppStarter.startMain();
        SettingsFragment settings = (SettingsFragment) AppStarter.openScreen(main.get(), Screener.ScreenName.SETTINGS);
        App app = AppStarter.app();
        MusicCenter music = app.getDj().musicCenter;

        // Each click selects a value other than the default, so every assertion below can only
        // pass if the click was handled; the notifications box starts checked, so its click turns
        // notifications off.
        settings.editorWoodenButton.performClick();
        settings.networkElectricalButton.performClick();
        settings.syncUtmostButton.performClick();
        settings.boostedVolumeBox.performClick();
        settings.keepScreenOnBox.performClick();
        settings.showNotificationsBox.performClick();
        // The editor's sound goes to the PLAYER_E provider and the network sound goes to PLAYER_N,
        // so these two checks show that each radio group reaches its own player.
        assertEquals(MetronomeSound.WOODEN, music.getProvider(MusicCenter.SoundSource.PLAYER_E).getSound());
        assertEquals(MetronomeSound.ELECTRICAL, music.getProvider(MusicCenter.SoundSource.PLAYER_N).getSound());
        assertEquals(SynchronizationType.UTMOST, app.getNetworkCommunicator().settings.getSynchronizationType());
        assertTrue(app.getMetronomeSkin().boostedVolume);
        // Keeping the screen on is applied as a window flag on the current activity, so the test
        // tests the bit rather than a field.
        assertTrue((main.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(app.getNotificator().mNotificationsEnabled);

        // Stored: read back as the next start reads them.
        assertEquals(MetronomeSound.WOODEN, new EditorSettings(app).getMetronomeSound());
        // New NetworkSettings and AppSettings instances have no state of their own in memory, so
        // they can only return these values if the values were persisted.
        NetworkSettings network = new NetworkSettings(app);
        assertEquals(MetronomeSound.ELECTRICAL, network.getMetronomeSound());
        assertEquals(SynchronizationType.UTMOST, network.getSynchronizationType());
        AppSettings stored = new AppSettings(app);
        assertTrue(stored.isBoostedVolume());
        assertTrue(stored.isKeepScreenOn());
        assertFalse(stored.isShowNotifications());

        // The black background rebuilds the screens from their _bb layouts.
        MainActivity before = main.get();
        // The black-background box recreates the activity. The test idles to let that happen, then
        // requires a different MainActivity instance, which must show Settings again with the box
        // still checked.
        settings.blackBackgroundBox.performClick();
        AppStarter.idle(200);
        assertTrue(new AppSettings(app).isBlackBackground());
        assertNotSame(before, main.get());
        View settingsView = AppStarter.screen(main.get()).getView();
        assertEquals(app.getResources().getColor(R.color.editor_background_bb),
                ((ColorDrawable) settingsView.getBackground()).getColor());
        assertTrue(((SettingsFragment) AppStarter.screen(main.get())).blackBackgroundBox.isChecked());
        // Opening the Editor in the recreated activity and adding a bar gives a view whose
        // background must use the black-background bar colour, so the change reaches other screens
        // too.
        EditorFragment editor = (EditorFragment) AppStarter.openScreen(main.get(), Screener.ScreenName.EDITOR);
        editor.addBarButton.performClick();
        View bar = ((ViewGroup) editor.rhythmRoot.getChildAt(0)).getChildAt(1);
        assertEquals(app.getResources().getColor(R.color.color_bar_bb),
                ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void steadyTapsShowAndHideTheLogScreenInTheDrawer() {
        ActivityController<MainActivity> main = AppStarter.startMain();
        SettingsFragment settings = (SettingsFragment) AppStarter.openScreen(main.get(), Screener.ScreenName.SETTINGS);
        assertFalse(logRowShown(main));

        // The tap pattern sleeps on the real clock for about two seconds, so the wait afterwards
        // only covers the drawer update. The same pattern tapped a second time hides the row
        // again.
        Screens.tapLogPattern(settings);
        AppStarter.idleUntil(() -> logRowShown(main), 2_000, "the Log row shown");
        assertTrue(new AppSettings(AppStarter.app()).isShowLog());

        Screens.tapLogPattern(settings);
        AppStarter.idleUntil(() -> !logRowShown(main), 2_000, "the Log row hidden");
    }

    /**
     * Builds the LOG row through the drawer's adapter with no view to reuse, then checks that
     * row's visibility, so the result reflects the adapter's current state and not a cached view.
     */
    private static boolean logRowShown(ActivityController<MainActivity> main) {
        MainActivity activity = main.get();
        return activity.navAdapter.getView(Screener.ScreenName.LOG.ordinal(), null, activity.navListView)
                .getVisibility() == View.VISIBLE;
    }
}

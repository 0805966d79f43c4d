package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import com.callania.metronomewifi.Screener.ScreenName;

import org.junit.Test;
import unnamed.TempoDetector;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen: its drawer and the settings that act on it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The log's row shows after the rhythm that Settings listens for is tapped on its bottom space
     * (beats of TempoDetector.BEAT_WEIGHTS, 150 ms each: two seconds of real time).
     */
    static void showLog(SettingsFragment settings) {
        AppSettings appSettings = AppStarter.app().getAppSettings();
        long start = System.nanoTime();
        long beats = 0;
        for (int tap = 0; tap < TempoDetector.BEAT_WEIGHTS.length; tap++) {
            if (tap > 0) {
                beats += TempoDetector.BEAT_WEIGHTS[tap - 1];
            }
            long wait = start + beats * 150_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            settings.bottomSpaceView.performClick();
        }
        AppStarter.idleUntil(appSettings::isShowLog, 2_000, "the log to show");
    }

    @Test
    public void drawerOpensEveryScreen() {
        MainActivity main = AppStarter.startMain().get();
        for (ScreenName name : ScreenName.values()) {
            if (name == ScreenName.LOG) {
                showLog((SettingsFragment) AppStarter.openScreen(main, ScreenName.SETTINGS));
            }
            if (name != ScreenName.METRONOME) {
                AppStarter.openScreen(main, name);
                assertEquals(main.appTitle + " - " + main.screenNames[name.ordinal()], main.getActionBar().getTitle());
            }
        }
        AppStarter.openScreen(main, ScreenName.METRONOME);
    }

    @Test
    public void keepScreenOnAndBlackBackgroundApplyToTheMainScreen() {
        ActivityController<MainActivity> controller = AppStarter.startMain();
        MainActivity main = controller.get();
        SettingsFragment settings = (SettingsFragment) AppStarter.openScreen(main, ScreenName.SETTINGS);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
        settings.keepScreenOnBox.performClick();
        assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);

        settings.blackBackgroundBox.performClick();
        AppStarter.idleUntil(() -> controller.get() != main && AppStarter.screen(controller.get()).isResumed(),
                5_000, "the main screen to be made again");
        MainActivity black = controller.get();
        assertEquals(Color.BLACK, ((ColorDrawable) black.findViewById(R.id.content_frame).getBackground()).getColor());
        settings = (SettingsFragment) AppStarter.screen(black);
        assertTrue(settings.blackBackgroundBox.isChecked());
        assertEquals(keepOn, black.getWindow().getAttributes().flags & keepOn);
    }
}

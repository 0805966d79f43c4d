/*
 * Drives the main activity through the shared starter helpers. It opens every screen from the
 * drawer and checks the action bar title each time. It checks that, of two quick drawer taps, the
 * later one wins. It checks that keep-screen-on and the black background reach the window and
 * survive the activity being remade. An activity built without the app's preparation hands over to
 * the splash screen and leaves the preparation at its initial state. It also checks how a lost
 * Wi-Fi Direct channel is reported.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.TextView;

import com.callania.metronomewifi.Screener.ScreenName;
import com.callania.metronomewifi.network.wifi.WiFiDirect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its drawer and the settings that act on it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerOpensEveryScreen() {
        // The loop skips the metronome screen, which is opened only after the loop, so the double
        // tap further down starts from it.
        MainActivity main = AppStarter.startMain().get();
        for (ScreenName name : ScreenName.values()) {
            if (name == ScreenName.LOG) {
                // The Log screen is in the drawer only once the settings' hidden pattern has set
                // the log flag, so the test taps the pattern and waits up to 10 000 ms for the
                // flag.
                Screens.tapLogPattern((SettingsFragment) AppStarter.openScreen(main, ScreenName.SETTINGS));
                AppStarter.idleUntil(AppStarter.app().getAppSettings()::isShowLog, 10_000, "the log to show");
            }
            if (name != ScreenName.METRONOME) {
                AppStarter.openScreen(main, name);
                // The title is the app title, a spaced dash and the screen's entry in screenNames
                // at its ordinal, so the names array must follow the enum's order.
                assertEquals(main.appTitle + " - " + main.screenNames[name.ordinal()], main.getActionBar().getTitle());
            }
        }
        AppStarter.openScreen(main, ScreenName.METRONOME);

        // A second tap while the first screen is being set up wins.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppStarter.awaitDrawerOpen(main);
        // Both item clicks run with no idle between them, so the editor screen is still being set
        // up when the second click arrives.
        main.navListView.performItemClick(null, ScreenName.EDITOR.ordinal(), 0);
        main.navListView.performItemClick(null, ScreenName.THANKS.ordinal(), 0);
        AppStarter.idleUntil(() -> AppStarter.screen(main) instanceof ThanksFragment, 30_000, "the second screen");
        // An extra 300 ms checks that nothing left from the editor tap replaces the thanks screen
        // later.
        AppStarter.idle(300);
        assertTrue(AppStarter.screen(main) instanceof ThanksFragment);
        // The stored screen position follows the tap that won, not the first one.
        assertEquals(ScreenName.THANKS.ordinal(), AppStarter.app().getCounter().getScreenPosition());
    }

    @Test
    public void keepScreenOnAndBlackBackgroundApplyToTheMainScreen() {
        ActivityController<MainActivity> controller = AppStarter.startMain();
        MainActivity main = controller.get();
        SettingsFragment settings = (SettingsFragment) AppStarter.openScreen(main, ScreenName.SETTINGS);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the flag isolates it from the window's other flags: the result is 0 when
        // the flag is clear and the flag's own value when it is set.
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
        settings.keepScreenOnBox.performClick();
        assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);

        settings.blackBackgroundBox.performClick();
        // The black background remakes the activity, so the controller hands back a new instance;
        // the test waits until it differs from the old one and its screen is resumed.
        AppStarter.idleUntil(() -> controller.get() != main && AppStarter.screen(controller.get()).isResumed(),
                30_000, "the main screen to be made again");
        MainActivity black = controller.get();
        assertEquals(Color.BLACK, ((ColorDrawable) black.findViewById(R.id.content_frame).getBackground()).getColor());
        settings = (SettingsFragment) AppStarter.screen(black);
        // The remade activity shows the settings screen again with the box still checked and
        // keep-screen-on still set on its window.
        assertTrue(settings.blackBackgroundBox.isChecked());
        assertEquals(keepOn, black.getWindow().getAttributes().flags & keepOn);

        // The next screen from the drawer takes the remade screen's place instead of lying over it.
        AppStarter.openScreen(black, ScreenName.ABOUT);
        // The settings fragment taken from the remade activity is no longer added once the About
        // screen is opened.
        assertFalse(settings.isAdded());
    }

    /** A main screen made before the app is ready (e.g. restored by the system) hands over to the splash. */
    @Test
    public void unpreparedMainScreenOpensTheSplash() {
        // The activity is built directly instead of through the starter, so the app has not been
        // prepared; setup runs it through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Tearing the finished activity down must not move the app's preparation past its initial
        // state.
        controller.pause().stop().destroy();
        assertEquals(Preparatory.State.INITIAL, AppStarter.app().getPreparatory().getState());
    }

    /** Wi-Fi Direct's channel lost once is told in a toast; lost again, in a dialog kept until OK. */
    @Test
    public void lostWiFiDirectChannelIsShownOnTheMainScreen() {
        MainActivity main = AppStarter.startMain().get();
        WiFiDirect wifiDirect = AppStarter.app().getWiFiDirect();
        // The system's Wi-Fi Direct service drops the app's channel.
        wifiDirect.onChannelDisconnected();
        // The notice is posted to the main looper, so it shows only after the idle.
        AppStarter.idle(100);
        assertEquals(main.getString(R.string.message_channel_lost), ShadowToast.getTextOfLatestToast());
        wifiDirect.onChannelDisconnected();
        AppStarter.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.message_channel_lost_permanently),
                ((TextView) dialog.findViewById(R.id.dialog_text_view_message)).getText().toString());
        // The dialog stays until its OK button is clicked.
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertFalse(dialog.isShowing());
    }
}

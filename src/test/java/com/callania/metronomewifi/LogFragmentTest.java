/*
 * Starts the app, makes the Log screen reachable through the settings and opens it, then checks
 * three things. Lines sent to the app's logger appear in the screen's text. Unchecking the update
 * box holds new lines back, and checking it again shows them. The save button asks for the storage
 * permission and then writes exactly the shown text to a file the user names.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {

    /**
     * Reads the whole text of the log's text view, so it works only once the fragment's view
     * exists, that is after the screen is opened.
     */
    private static String textOf(LogFragment log) {
        return ((TextView) log.getView().findViewById(R.id.text_view_log)).getText().toString();
    }

    @Test
    public void showsNewLinesPausesAndSavesToFile() throws Exception {
        ActivityController<MainActivity> main = AppStarter.startMain();
        // The hidden gesture (SettingsFragmentTest) has put the Log screen in the drawer.
        AppStarter.app().getAppSettings().setShowLog(true);
        LogFragment log = (LogFragment) AppStarter.openScreen(main.get(), Screener.ScreenName.LOG);
        App app = AppStarter.app();

        app.getLogger().log("first line");
        // The logged line reaches the view only after the main looper has run for a while, hence
        // the idle before reading it.
        AppStarter.idle(100);
        assertTrue(textOf(log).contains("first line\n"));

        CheckBox update = log.getView().findViewById(R.id.check_box_update_log);
        update.setChecked(false);
        app.getLogger().log("while paused");
        AppStarter.idle(100);
        assertFalse(textOf(log).contains("while paused"));
        // Unchecking the box also changes the app's log description, not just the view.
        assertFalse(app.getLogDescription().isUpdateLog());
        update.setChecked(true);
        // No idle here: the held-back lines must show as soon as the box is checked again.
        assertTrue(textOf(log).contains("while paused\n"));

        // The storage permission: a request that the system interrupts counts as denied.
        log.getView().findViewById(R.id.image_button_save_log).performClick();
        Screens.answerPermissionRequest(main.get(), null);
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        log.getView().findViewById(R.id.image_button_save_log).performClick();
        Screens.answerPermissionRequest(main.get(), true);
        // The name is typed without an extension, and the file expected below is that name plus
        // ".txt".
        Screens.chooseFile("session");
        File file = new File(Environment.getExternalStorageDirectory(), "session.txt");
        // The save button turning disabled is taken as the sign that the write has finished; the
        // wait gives up after 5 000 ms.
        AppStarter.idleUntil(() -> !log.getView().findViewById(R.id.image_button_save_log).isEnabled(),
                5_000, "the log saved");
        // The file, read as UTF-8, must equal everything shown, including the line logged while
        // paused.
        assertEquals(textOf(log), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("session.txt", app.getSecondaryController().getFileName());
    }
}

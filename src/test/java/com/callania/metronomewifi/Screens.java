package com.callania.metronomewifi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import unnamed.TempoDetector;

/** What a user does on the screens and their dialogs, and the system's answers to permission requests. */
public final class Screens {

    private Screens() {
    }

    /** Grants the storage permissions as the user would on the system's request. */
    public static void grantStorage() {
        shadowOf(AppStarter.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Answers the system's permission request that the screen made last, as the system does
     * after the user's choice: granted, denied, or (null) the request interrupted, with no
     * answer at all.
     */
    public static void answerPermissionRequest(Activity activity, Boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = null;
        if (granted != null) {
            if (granted) {
                grantStorage();
            }
            answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[] {granted ? PackageManager.PERMISSION_GRANTED
                                    : PackageManager.PERMISSION_DENIED});
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /**
     * Taps the rhythm that Settings listens for on its bottom space, which shows or hides the Log
     * screen: the beats of TempoDetector.BEAT_WEIGHTS, 150 ms a beat on the real clock that the
     * detector reads (about two seconds); a pause first keeps earlier taps out of the pattern.
     */
    public static void tapLogPattern(SettingsFragment settings) {
        long beat = 150_000_000L;
        long start = System.nanoTime() + 4 * beat;
        long beats = 0;
        for (int i = 0; i < TempoDetector.BEAT_WEIGHTS.length; i++) {
            if (i > 0) {
                beats += TempoDetector.BEAT_WEIGHTS[i - 1];
            }
            long wait = start + beats * beat - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            settings.bottomSpaceView.performClick();
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The title that the dialog shows in its window, or null if it shows none. */
    public static String shownTitle(Dialog dialog) {
        TextView title = dialog.findViewById(android.R.id.title);
        return title != null && title.isShown() ? title.getText().toString() : null;
    }

    /** Types the name into the file dialog on screen and confirms it. */
    public static void chooseFile(String name) {
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.file_dialog_edit_text_file_name)).setText(name);
        dialog.findViewById(R.id.file_dialog_button_open_save).performClick();
    }

    /** Position of the named row in the file dialog's list. */
    public static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}

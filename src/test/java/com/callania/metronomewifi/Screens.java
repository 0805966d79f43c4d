package com.callania.metronomewifi;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Goes to a screen through the drawer, and finds the dialogs a user sees. */
public final class Screens {

    private Screens() {
    }

    /** Taps the drawer row at the position (the order of array_screens) and waits for its screen. */
    public static <T extends Fragment> T open(ActivityController<MainActivity> main, int position,
            Class<T> screen) {
        MainActivity activity = main.get();
        activity.navListView.performItemClick(null, position, position);
        AppStarter.idleUntil(() -> screen.isInstance(current(activity)), 5_000, screen.getSimpleName());
        return screen.cast(current(activity));
    }

    public static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Grants the storage permissions as the user would on the system's request. */
    public static void grantStorage() {
        shadowOf(AppStarter.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}

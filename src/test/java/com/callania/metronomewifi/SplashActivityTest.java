package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The start of the app: the splash prepares it and hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The README's start command: a first start from the launcher to the main screen, which it
     * prints and saves as target/main-screen.png (drawn with Robolectric's native graphics).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartOpensTheMainScreen() throws IOException {
        MainActivity main = AppStarter.startMain().get();
        Fragment screen = AppStarter.screen(main);
        System.out.println("Showing " + main.getClass().getSimpleName() + ", screen "
                + (screen == null ? "none" : screen.getClass().getSimpleName())
                + ", title \"" + main.getActionBar().getTitle() + "\"");
        File png = save(main.getWindow().getDecorView(), new File("target/main-screen.png"));
        System.out.println("Saved " + png.getAbsolutePath());

        assertEquals(Preparatory.State.READY, AppStarter.app().getPreparatory().getState());
        assertTrue(screen instanceof MetronomeFragment);
        assertTrue(screen.isResumed());
    }

    /**
     * Leaving the main screen with Back stops the app's services; the next start from the
     * launcher prepares them again and shows the screen that was left, with its drawer open.
     */
    @Test
    public void secondStartShowsTheScreenLeftOpen() {
        ActivityController<MainActivity> first = AppStarter.startMain();
        AppStarter.openScreen(first.get(), Screener.ScreenName.ABOUT);
        first.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppStarter.awaitDrawerOpen(first.get());
        first.get().onBackPressed();
        first.pause().stop().destroy();
        assertFalse(AppStarter.app().isRunning());
        assertEquals(Preparatory.State.INITIAL, AppStarter.app().getPreparatory().getState());
        // The user comes back a moment later, when the group and Wi-Fi Direct have been let go.
        AppStarter.idle(1_000);

        MainActivity main = AppStarter.startMain().get();
        assertTrue(AppStarter.app().isRunning());
        assertTrue(AppStarter.screen(main) instanceof AboutFragment);
        assertEquals(Screener.ScreenName.ABOUT.ordinal(), main.navListView.getCheckedItemPosition());
        AppStarter.awaitDrawerOpen(main);
    }

    /** Leaving the splash (a call comes in) stops the stage under way; coming back starts again. */
    @Test
    public void splashLeftDuringPreparationPreparesAgainOnReturn() {
        ActivityController<? extends Activity> splash = AppStarter.startLauncher();
        Preparatory preparatory = AppStarter.app().getPreparatory();
        DJ dj = AppStarter.app().getDj();
        AppStarter.idleUntil(() -> preparatory.getState() == Preparatory.State.WARMING, 100_000, "warming");
        splash.pause();
        assertEquals(Preparatory.State.INITIAL, preparatory.getState());
        assertFalse(dj.isWarming());

        splash.resume();
        AppStarter.idleUntil(() -> shadowOf(splash.get()).getNextStartedActivity() != null, 300_000, "the main screen");
        assertEquals(Preparatory.State.READY, preparatory.getState());
        assertTrue(dj.isWarmed());
    }

    private static File save(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

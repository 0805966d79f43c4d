package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evnoza.arnold.framework.impl.AndroidGLGameFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: the Application that Robolectric made from the manifest, then
 * the launcher activity that the manifest names; the main looper and the background tasks run
 * until the splash opens the main screen.
 */
public final class AppStarter {

    private AppStarter() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper for about the given time, letting background threads work meanwhile. */
    public static void idle(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void idleUntil(BooleanSupplier condition, long millis, String what) {
        for (long done = 0; !condition.getAsBoolean(); done += 50) {
            if (done > millis) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    /** Starts the launcher activity from the manifest. */
    public static ActivityController<? extends Activity> startLauncher() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(launcher, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher and follows the splash to the main screen. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<? extends Activity> splash = startLauncher();
        Intent[] next = new Intent[1];
        // The looper's time runs five times as fast as the clock here, and preparation takes some
        // ten seconds of the clock (the calibration's ticks play in real time): this allows a minute.
        idleUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null,
                300_000, "the splash to open the main screen");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        idle(500);
        return main;
    }

    /** The screen that the main screen shows, or null. */
    public static Fragment screen(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Opens the drawer with the action bar's home button, taps the screen's row and waits until
     * the screen is resumed and the drawer has closed.
     */
    public static Fragment openScreen(MainActivity main, Screener.ScreenName name) {
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        awaitDrawerOpen(main);
        ListView list = main.navListView;
        int position = name.ordinal();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null || row.getVisibility() != View.VISIBLE) {
            throw new AssertionError("no row shows " + name);
        }
        list.performItemClick(row, position, position);
        idleUntil(() -> drawFrame(main) && !main.drawerLayout.isDrawerVisible(main.navListView)
                && screen(main) != null && screen(main).isResumed()
                && main.createFragment(name).getClass() == screen(main).getClass(), 30_000, name.name());
        return screen(main);
    }

    /** Waits, drawing frames, until the drawer has slid open. */
    public static void awaitDrawerOpen(MainActivity main) {
        idleUntil(() -> drawFrame(main) && main.drawerLayout.isDrawerOpen(main.navListView), 2_000, "the drawer to open");
    }

    /**
     * Waits until the GL thread has begun the given number of frames of the fragment's screen;
     * each frame sets lastFrameTime, then updates and presents the screen.
     */
    public static void awaitFrames(AndroidGLGameFragment gl, int count) {
        long[] last = {gl.lastFrameTime};
        int[] seen = {0};
        idleUntil(() -> {
            if (gl.lastFrameTime != last[0]) {
                last[0] = gl.lastFrameTime;
                seen[0]++;
            }
            return seen[0] >= count;
        }, 5_000, "frames");
    }

    /**
     * Draws the activity's window once, as the display does on each frame: Robolectric draws no
     * frames, and what slides or scrolls moves on each drawn frame (View.computeScroll). For use in
     * an idleUntil condition; always true.
     */
    public static boolean drawFrame(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()),
                Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888)));
        return true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

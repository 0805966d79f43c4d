package com.callania.metronomewifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        idleUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null,
                60_000, "the splash to open the main screen");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        idle(500);
        return main;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

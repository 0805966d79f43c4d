package com.callania.metronomewifi;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Preparatory.State last = null;
        for (int i = 0; i < 600; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Preparatory.State s = app.getPreparatory().getState();
            if (s != last) { System.out.println("STATE " + i + " " + s); last = s; }
        }
        System.out.println("NEXT " + Shadows.shadowOf(a).getNextStartedActivity());
    }
}

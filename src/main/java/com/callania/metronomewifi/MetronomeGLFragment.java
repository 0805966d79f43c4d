package com.callania.metronomewifi;

import android.app.Activity;

import com.callania.metronomewifi.metronome.ScreenMetronome;
import com.evnoza.arnold.framework.Screen;
import com.evnoza.arnold.framework.impl.AndroidGLGameFragment;

/**
 * OpenGL game fragment related to metronome screen.<br>
 * Creates game screen with the metronome.
 */
public class MetronomeGLFragment extends AndroidGLGameFragment {

    /**
     * Returns instance of start screen.
     *
     * @return instance of start screen
     */
    @Override
    public Screen getStartScreen() {
        final Activity activity = getActivity();
        // A detached fragment has no activity to reach App, so starting a screen fails with an
        // exception instead of giving a null screen.
        if (activity != null) {
            return new ScreenMetronome(this, App.getInstance(activity));
        }
        throw new RuntimeException("Cannot initiate ScreenMetronome!");
    }
}

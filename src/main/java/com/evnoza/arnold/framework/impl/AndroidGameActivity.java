package com.evnoza.arnold.framework.impl;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * Android activity base {@link Activity} implementation with
 * main responsibility of setting default audio stream for the
 * activity.
 */
public class AndroidGameActivity extends Activity {

    /**
     * Sets default audio stream for the activity.
     * {@inheritDoc}
     *
     * @see Activity#onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Hardware volume keys then adjust the music stream, even while no sound is playing.
        super.onCreate(savedInstanceState);

        // Change the default audio stream to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}

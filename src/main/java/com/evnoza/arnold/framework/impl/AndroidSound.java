/*
 * Plays a sound already loaded into a SoundPool, remembering the stream of the latest play so that
 * stop can end it.
 */
package com.evnoza.arnold.framework.impl;

import android.media.SoundPool;

import com.evnoza.arnold.framework.Sound;

public class AndroidSound implements Sound
{
	/////////////////////////////////////////////////////////////////
	//
	public final int soundId;
	/**
	 * Overwritten by each play, so stop affects only the most recent stream; it is 0 before any
	 * play.
	 */
	public int streamId;

	public final SoundPool soundPool;

	/////////////////////////////////////////////////////////////////
	//
	public AndroidSound(SoundPool soundPool, int soundId)
	{
		this.soundId = soundId;
		this.soundPool = soundPool;
		streamId = 0;
	}

	@Override
	public void dispose()
	{
		soundPool.unload(soundId);
	}

	@Override
	public void play(float volume)
	{
		// Same volume on both channels, priority 1, no looping, normal playback rate.
		streamId = soundPool.play(soundId, volume, volume, 1, 0, 1);
	}

	@Override
	public void stop()
	{
		soundPool.stop(streamId);
	}
}

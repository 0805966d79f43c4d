package com.callania.metronomewifi.play;

/**
 * <p>
 * Provides sound to play.
 * </p>
 */
public interface SoundProvider {

    /**
     * Prepares tick sound to play.
     *
     * @param mute Sets mute for tick.
     * @param volume Volume to play.
     */
    void prepareTick(boolean mute, float volume);

    /**
     * Prepares bell sound to play.
     *
     * @param mute Sets mute for bell.
     * @param volume Volume to play.
     */
    void prepareBell(boolean mute, float volume);

    /**
     * Prepares silence sound to play.
     *
     * @param volume Volume to play.
     */
    void prepareSilence(float volume);

    /**
     * Plays prepared sound.
     */
    void play();

    /**
     * Stops playing.
     */
    void stop();

    /**
     * Actions after a sound is played. Called only by {@link Player}.
     */
    void afterSoundActions__CalledOnlyByPlayer();
}

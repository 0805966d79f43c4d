/*
 * Routes all sound output to three kinds of players. One Java Player serves track playback through
 * the logging provider. Three others serve the mechanical, electrical and wooden metronome
 * sources, while their audible sound comes from a NativePlayer that plays a shared Tape.
 * requestPlay starts a source at once if nothing is playing or the same source is playing.
 * Otherwise it parks the request and stops the current player; the shared stopListener then
 * reports finished tapes, starts the parked request or marks the source as NONE. currentSource and
 * pendingRequest are guarded by one ReentrantLock. Warmup is tracked by a deadline in nano time,
 * with -1 meaning no warmup.
 */
package com.callania.metronomewifi;

import com.callania.metronomewifi.play.Marker;
import com.callania.metronomewifi.play.NativePlayer;
import com.callania.metronomewifi.play.Player;
import com.callania.metronomewifi.play.SoundProvider;
import com.callania.metronomewifi.play.Tape;
import com.callania.metronomewifi.time.TimeKeeper;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.TickSampleSet;

/**
 * Performs all audio delivery to the user. All time operations are performed using system nano time.
 */
public class MusicCenter
    {
    public static interface SourceListener
        {
        void onSourceChanged(SoundSource oldSource, SoundSource newSource);
        }

    public static interface TapeListener
        {
        void onTapeFinished(SoundSource source, Tape tape);
        }

    public static enum SoundSource
        {
        PLAYER_T, PLAYER_M, PLAYER_E, PLAYER_N, NONE
        }

    // Sources for iteration.
    public static final SoundSource[] sources = SoundSource.values();

    // Logging provider.
    public final SoundLogProvider soundLogProvider;

    // Direct sound playback.
    public final MechanicalSoundProvider mechanicalSound;

    // Players.
    public final Player trackPlayer;
    /**
     * Unlike trackPlayer, these three share a NullSoundProvider, so the Java players emit nothing
     * themselves; for these sources, playRequest starts audio on nativePlayer.
     */
    public final Player mechanicalPlayer;
    public final Player electricalPlayer;
    public final Player woodenPlayer;

    // Native player and tape.
    public final NativePlayer nativePlayer = new NativePlayer();
    /**
     * The single tape the native player reads. warmUp and playRequest overwrite it with a copy of
     * the caller's tape, so the caller's tape is not handed to nativePlayer.
     */
    public final Tape tape = new Tape();

    // Timing.
    public final TimeKeeper timeKeeper;

    // Metronome sound providers.
    public final MetronomeSoundProvider mechanicalProvider;
    public final MetronomeSoundProvider electricalProvider;
    public final MetronomeSoundProvider woodenProvider;

    // Current state.
    public SoundSource currentSource;
    /**
     * At most one parked request. It is set when another source is busy and consumed by
     * stopListener; stopAll and stopSource free it back to requestPool.
     */
    public PlayRequest pendingRequest;
    public final Pool<PlayRequest> requestPool;
    public final Lock lock;
    /**
     * Holds -1 while no warmup is running; otherwise the nano time at which warmup counts as
     * reached.
     */
    public final AtomicReference<Long> warmupDeadline;
    /**
     * Becomes true only in markReady; cancelWarmup leaves it unchanged.
     */
    public final AtomicReference<Boolean> ready;

    /** Optional listener for source change. */
    public SourceListener sourceListener;
    /** Optional listener for utilized tapes. */
    public TapeListener tapeListener;

    public MusicCenter(Audio audio, TimeKeeper timeKeeper, SoundLog soundLog)
        {
        // The result is unused; the call only touches StdTape.
        StdTape.tapeFor(StdTape.Name.VENT);

        this.timeKeeper = timeKeeper;
        soundLogProvider = new SoundLogProvider(audio, timeKeeper, soundLog.events);
        mechanicalProvider = new MetronomeSoundProvider(audio);
        electricalProvider = new MetronomeSoundProvider(audio);
        woodenProvider = new MetronomeSoundProvider(audio);
        mechanicalSound = new MechanicalSoundProvider(audio);
        // Only the track player is backed by a provider that produces and logs sound.
        trackPlayer = new Player(soundLogProvider, 1.0f, timeKeeper);
        NullSoundProvider nullProvider = new NullSoundProvider();
        mechanicalPlayer = new Player(nullProvider, 1.0f, timeKeeper);
        electricalPlayer = new Player(nullProvider, 1.0f, timeKeeper);
        woodenPlayer = new Player(nullProvider, 1.0f, timeKeeper);
        currentSource = SoundSource.NONE;
        pendingRequest = null;
        requestPool = createRequestPool();
        lock = new ReentrantLock();
        warmupDeadline = new AtomicReference<Long>(-1L);
        ready = new AtomicReference<Boolean>(false);

        trackPlayer.adjustMarker(true, false);
        mechanicalPlayer.adjustMarker(true, true);
        electricalPlayer.adjustMarker(false, false);

        // stopListener is an instance field initialiser. Java runs field initialisers before the
        // constructor body, so it is already set when passed here.
        trackPlayer.setOnStopListener(stopListener);
        mechanicalPlayer.setOnStopListener(stopListener);
        electricalPlayer.setOnStopListener(stopListener);
        woodenPlayer.setOnStopListener(stopListener);
        }

    /**
     * Starts warming up the native player with the given tape.
     */
    public void warmUp(Tape tape, long warmupDuration)
        {
        // Playback starts 5,000,000 ns (5 ms) from now, and the deadline is counted from that
        // start. For example, with now at 0 and a warmupDuration of 200,000,000, playTime is
        // 5,000,000 and the deadline is 205,000,000.
        long nanoTime = timeKeeper.getNanoTime();

        // Warm up deadline.
        long playTime = nanoTime + 5000000;
        long deadline = playTime + warmupDuration;
        warmupDeadline.set(deadline);

        // The caller's tape is started with -1, while the internal copy below is started with its
        // tick element id.
        tape.start(-1);

        this.tape.copy(tape);
        this.tape.start(tape.getTickElementId());

        // Start playing.
        nativePlayer.setWarming(true);
        // Warmup always plays the MECHANICAL sound with beat detection off, whatever sound the
        // sources are set to.
        nativePlayer.play(this.tape, playTime, nanoTime, MetronomeSound.MECHANICAL, false);
        }

    /**
     * Stops warming up and marks the player ready.
     */
    public void markReady()
        {
        // Unlike cancelWarmup, this also sets ready, so isReady stays true afterwards.
        nativePlayer.stop();
        nativePlayer.setWarming(false);
        warmupDeadline.set(-1L);
        ready.set(true);
        }

    /**
     * Stops warming up.
     */
    public void cancelWarmup()
        {
        nativePlayer.stop();
        nativePlayer.setWarming(false);
        warmupDeadline.set(-1L);
        }

    /**
     * Loads all the audio from given sample set into native player.
     */
    public void initSamples(TickSampleSet tickSampleSet)
        {
        // Samples are uploaded before init receives the sample rate; each upload covers both the
        // local and the remote variants.
        uploadAllAudio(nativePlayer, tickSampleSet);
        nativePlayer.init(tickSampleSet.getSampleRate());
        }

    /**
     * Unloads all the audio from given sample set.
     *
     * @param tickSampleSet wrapper of the audio that should be released.
     */
    public void releaseAll(TickSampleSet tickSampleSet)
        {
        // The native player is disposed before the sample data is released.
        nativePlayer.dispose();
        releaseAllAudio(nativePlayer, tickSampleSet);
        }

    public void stopAll()
        {
        lock.lock();
        try
            {
            // The parked request is freed before the players are stopped, so stopListener finds
            // nothing to start and only switches the current source to NONE.
            nativePlayer.stop();
            releasePendingRequest();
            stopAllPlayers();
            }
        finally
            {
            lock.unlock();
            }
        }

    public void stopSource(SoundSource source)
        {
        lock.lock();
        try
            {
            // The native player is stopped whatever source is given, since it serves all three
            // metronome sources.
            nativePlayer.stop();
            releaseRequestFor(source);
            stopPlayer(source);
            }
        finally
            {
            lock.unlock();
            }
        }

    public void requestPlay(SoundSource source, Tape tape, long startTime)
        {
        lock.lock();
        try
            {
            PlayRequest request = requestPool.newObject();
            request.source = source;
            request.tape = tape;
            request.startTime = startTime;
            // A request for the source already playing is not parked; it replaces the playback
            // directly.
            if (currentSource == SoundSource.NONE || currentSource == request.source)
                {
                playRequest(request);
                }
            else
                {
                // The parked request is started later by stopListener, once the current player
                // reports that it has stopped. Here the request from the pool is stored in
                // pendingRequest.
                pendingRequest = request;
                Player player = getPlayer(currentSource);
                if (player != null)
                    player.stop();
                }
            }
        finally
            {
            lock.unlock();
            }
        }

    public void startTick(SoundSource source, boolean accented, float point)
        {
        // Only the mechanical, electrical and wooden sources have providers; PLAYER_T and NONE
        // make this a no-op.
        SoundProvider provider = getProvider(source);
        if (provider != null)
            {
            provider.stop();
            provider.prepareTick(accented, point);
            provider.play();
            }
        }

    public void setMetronomeSound(SoundSource source, MetronomeSound sound)
        {
        MetronomeSoundProvider provider = getProvider(source);
        // The provider keeps the choice for the next playRequest of that source.
        if (provider != null)
            provider.setSound(sound);
        // The native player is switched only if this source is the one playing now.
        if (source == currentSource)
            nativePlayer.changeMetronomeSound(sound);
        }

    public void mechanicalTick(boolean accented)
        {
        mechanicalSound.mechanicalTick(accented, 1.0f);
        }

    public void mechanicalBell(boolean accented)
        {
        mechanicalSound.mechanicalBell(accented, 1.0f);
        }

    public void pureBell(boolean accented)
        {
        // Pure bells play at a quarter of the volume used for the mechanical tick and bell.
        mechanicalSound.pureBell(accented, 0.25f);
        }

    public void setBoosted(boolean boosted)
        {
        nativePlayer.setBoosted(boosted);
        }

    /**
     * Gets current source.
     *
     * @return current source playing.
     */
    public SoundSource getCurrentSource()
        {
        return currentSource;
        }

    /**
     * Indicates if the player still is in warmup state.
     *
     * @return {@code true} if the player still is in warmup state and {@code false} otherwise.
     */
    public boolean isWarmingUp()
        {
        // Stays true after the deadline passes, until markReady or cancelWarmup resets the
        // deadline to -1.
        return warmupDeadline.get() != -1L;
        }

    /**
     * Indicates if the player has warmed up.
     *
     * @return {@code true} if the player has warmed up and {@code false} otherwise.
     */
    public boolean isWarmupReached()
        {
        // Both conditions are needed, because a deadline of -1 is always below the current nano
        // time.
        return warmupDeadline.get() != -1L && timeKeeper.getNanoTime() >= warmupDeadline.get();
        }

    /**
     * Indicates if the player is ready.
     *
     * @return {@code true} if the player is ready and {@code false} otherwise.
     */
    public boolean isReady()
        {
        return ready.get();
        }

    /**
     * Determines time adjustment #1 for one of the marker players.
     *
     * @return nano time adjustment #1.
     */
    public long getMechanicalAdjustment1()
        {
        return mechanicalPlayer.getNanoTimeAdjustment1();
        }

    /**
     * Determines time adjustment #2 for wooden metronome.
     *
     * @return time adjustment #2 for wooden metronome.
     */
    public long getWoodenAdjustment2()
        {
        return woodenPlayer.getNanoTimeAdjustment2();
        }

    /**
     * Applied to the three metronome players and the native player, but not to trackPlayer.
     */
    public void setNanoTimeAdjustment1(long nanoTimeAdjustment1)
        {
        mechanicalPlayer.setNanoTimeAdjustment1(nanoTimeAdjustment1);
        electricalPlayer.setNanoTimeAdjustment1(nanoTimeAdjustment1);
        woodenPlayer.setNanoTimeAdjustment1(nanoTimeAdjustment1);
        nativePlayer.setNanoTimeAdjustment1(nanoTimeAdjustment1);
        }

    /**
     * Only the wooden player and the native player take this adjustment.
     */
    public void setNanoTimeAdjustment2(long nanoTimeAdjustment2)
        {
        woodenPlayer.setNanoTimeAdjustment2(nanoTimeAdjustment2);
        nativePlayer.setNanoTimeAdjustment2(nanoTimeAdjustment2);
        }

    /**
     * Gets marker for source.
     *
     * @param source source of sound.
     * @return marker for source.
     */
    public Marker getMarker(SoundSource source)
        {
        // Returns the Player itself as the Marker, so NONE gives null.
        return getPlayer(source);
        }

    public void setSourceListener(SourceListener sourceListener)
        {
        this.sourceListener = sourceListener;
        }

    public void setTapeListener(TapeListener tapeListener)
        {
        this.tapeListener = tapeListener;
        }

    public final void uploadAllAudio(NativePlayer nativePlayer, TickSampleSet tickSampleSet)
        {
        // Local samples are uploaded first, then the remote ones, each under the same seven sound
        // names.
        uploadAudio(nativePlayer, tickSampleSet, false);
        uploadAudio(nativePlayer, tickSampleSet, true);
        }

    public final void uploadAudio(NativePlayer nativePlayer, TickSampleSet tickSampleSet, boolean remote)
        {
        // Each call pairs a NativePlayer sound name with the matching TickSampleSet getter;
        // releaseAudio uses the same seven pairs.
        nativePlayer.uploadAudioData(NativePlayer.SoundName.MECHANICAL_TICK, remote,
                tickSampleSet.getMechanicalTick(remote));
        nativePlayer.uploadAudioData(NativePlayer.SoundName.MECHANICAL_SHORT_BELL, remote,
                tickSampleSet.getMechanicalShortBell(remote));
        nativePlayer.uploadAudioData(NativePlayer.SoundName.MECHANICAL_LONG_BELL, remote,
                tickSampleSet.getMechanicalLongBell(remote));
        nativePlayer.uploadAudioData(NativePlayer.SoundName.ELECTRICAL_TICK, remote,
                tickSampleSet.getElectricalTick(remote));
        nativePlayer.uploadAudioData(NativePlayer.SoundName.ELECTRICAL_BELL, remote,
                tickSampleSet.getElectricalBell(remote));
        nativePlayer.uploadAudioData(NativePlayer.SoundName.WOODEN_TICK, remote,
                tickSampleSet.getWoodenTick(remote));
        nativePlayer.uploadAudioData(NativePlayer.SoundName.WOODEN_BELL, remote,
                tickSampleSet.getWoodenBell(remote));
        }

    public final void releaseAllAudio(NativePlayer nativePlayer, TickSampleSet tickSampleSet)
        {
        // Release visits the same local and remote sets as upload, in the same order.
        releaseAudio(nativePlayer, tickSampleSet, false);
        releaseAudio(nativePlayer, tickSampleSet, true);
        }

    public final void releaseAudio(NativePlayer nativePlayer, TickSampleSet tickSampleSet, boolean remote)
        {
        nativePlayer.releaseAudioData(NativePlayer.SoundName.MECHANICAL_TICK, remote,
                tickSampleSet.getMechanicalTick(remote));
        nativePlayer.releaseAudioData(NativePlayer.SoundName.MECHANICAL_SHORT_BELL, remote,
                tickSampleSet.getMechanicalShortBell(remote));
        nativePlayer.releaseAudioData(NativePlayer.SoundName.MECHANICAL_LONG_BELL, remote,
                tickSampleSet.getMechanicalLongBell(remote));
        nativePlayer.releaseAudioData(NativePlayer.SoundName.ELECTRICAL_TICK, remote,
                tickSampleSet.getElectricalTick(remote));
        nativePlayer.releaseAudioData(NativePlayer.SoundName.ELECTRICAL_BELL, remote,
                tickSampleSet.getElectricalBell(remote));
        nativePlayer.releaseAudioData(NativePlayer.SoundName.WOODEN_TICK, remote,
                tickSampleSet.getWoodenTick(remote));
        nativePlayer.releaseAudioData(NativePlayer.SoundName.WOODEN_BELL, remote,
                tickSampleSet.getWoodenBell(remote));
        }

    /**
     * Callers hold the lock. The request always goes back to requestPool at the end, even when its
     * source has no player, so callers must not use it afterwards.
     */
    public final void playRequest(PlayRequest request)
        {
        Player player = getPlayer(request.source);
        if (player != null)
            {
            tape.copy(request.tape);
            // The Java player below gets request.tape itself, while the native player reads this
            // copy.
            tape.start(request.tape.getTickElementId());

            // Only metronome sources are delivered through the native player.
            MetronomeSoundProvider provider = getProvider(request.source);
            if (provider != null)
                {
                MetronomeSound sound = provider.getSound();
                // The native player takes the adjustments of the player for this source, so the
                // last values set for that source win.
                long nanoTimeAdjustment1 = player.getNanoTimeAdjustment1();
                long nanoTimeAdjustment2 = player.getNanoTimeAdjustment2();
                // Beat detection is turned on only for the mechanical source.
                boolean beatDetectionRequired = (request.source == SoundSource.PLAYER_M);

                nativePlayer.stop();
                nativePlayer.setWarming(false);
                nativePlayer.setNanoTimeAdjustment1(nanoTimeAdjustment1);
                nativePlayer.setNanoTimeAdjustment2(nanoTimeAdjustment2);
                nativePlayer.play(tape, request.startTime, timeKeeper.getNanoTime(), sound, beatDetectionRequired);
                }

            // A start time of -1 starts only the native player; the Java player is not started.
            if (request.startTime != -1L)
                {
                // For example, a start time of 2,000,000,000 ns makes the electrical player start
                // at 1,898,999,899 ns.
                final long electricalShimNanos = 101000101L;

                // The electrical player is started earlier by a fixed shim.
                if (request.source == SoundSource.PLAYER_E)
                    player.play(request.tape, request.startTime - electricalShimNanos);
                else
                    player.play(request.tape, request.startTime);
                }

            // Notifies the listener even when the new source equals the old one.
            switchSource(request.source);
            }
        requestPool.free(request);
        }

    public final void stopAllPlayers()
        {
        trackPlayer.stop();
        mechanicalPlayer.stop();
        electricalPlayer.stop();
        woodenPlayer.stop();
        }

    public final void stopPlayer(SoundSource source)
        {
        Player player = getPlayer(source);
        if (player != null)
            player.stop();
        }

    public final void switchSource(SoundSource newSource)
        {
        // Callers hold the lock, except when it is reached from stopListener, which holds it too.
        SoundSource oldSource = currentSource;
        currentSource = newSource;
        notifySourceChanged(oldSource, currentSource);
        }

    public final MetronomeSoundProvider getProvider(SoundSource source)
        {
        // A null source throws NullPointerException here, as a Java switch on a null enum does;
        // getPlayer behaves the same way.
        switch (source)
            {
            case PLAYER_M:
                return mechanicalProvider;
            case PLAYER_E:
                return electricalProvider;
            case PLAYER_N:
                return woodenProvider;
            default:
                return null;
            }
        }

    public final Player getPlayer(SoundSource source)
        {
        switch (source)
            {
            case PLAYER_T:
                return trackPlayer;
            case PLAYER_M:
                return mechanicalPlayer;
            case PLAYER_E:
                return electricalPlayer;
            case PLAYER_N:
                return woodenPlayer;
            default:
                return null;
            }
        }

    public final void notifySourceChanged(SoundSource oldSource, SoundSource newSource)
        {
        if (sourceListener != null)
            sourceListener.onSourceChanged(oldSource, newSource);
        }

    public final void releasePendingRequest()
        {
        if (pendingRequest != null)
            {
            // The request goes back to the pool before the field is cleared, so it is not freed
            // twice later.
            requestPool.free(pendingRequest);
            pendingRequest = null;
            }
        }

    public final void releaseRequestFor(SoundSource source)
        {
        // A request parked for a different source is kept.
        if (pendingRequest != null && pendingRequest.source == source)
            {
            requestPool.free(pendingRequest);
            pendingRequest = null;
            }
        }

    public final void releaseAllFinishedTapes()
        {
        // NONE is visited as well, but getPlayer returns null for it, so nothing happens.
        for (SoundSource source : sources)
            releaseFinishedTapes(source);
        }

    public final void releaseFinishedTapes(SoundSource source)
        {
        Player player = getPlayer(source);
        // Tapes are collected only from a stopped player.
        if (player != null && !player.isPlaying())
            {
            List<Tape> tapes = player.getUtilizedTapes();
            if (!tapes.isEmpty())
                {
                for (Tape tape : tapes)
                    {
                    // Null entries are skipped, and so is reporting when no listener is set.
                    if (tapeListener != null && tape != null)
                        tapeListener.onTapeFinished(source, tape);
                    }

                // Utilized tapes are skipped even with no tapeListener, so they are not reported
                // on a later call.
                player.skipUtilizedTapes();
                }
            }
        }

    /**
     * Shared by all four players. A parked request takes priority; otherwise a stop switches the
     * current source to NONE only if the stopped player belongs to that source, so stops of other
     * players leave it unchanged.
     */
    public final Player.OnStopListener stopListener = new Player.OnStopListener()
        {
        @Override
        public void onStop(Player player)
            {
            lock.lock();
            try
                {
                releaseAllFinishedTapes();
                if (pendingRequest != null)
                    {
                    PlayRequest request = pendingRequest;
                    // The field is cleared before playRequest frees the request, so a later
                    // releasePendingRequest cannot free it again.
                    pendingRequest = null;
                    playRequest(request);
                    }
                else if (player == trackPlayer && currentSource == SoundSource.PLAYER_T ||
                        player == mechanicalPlayer && currentSource == SoundSource.PLAYER_M ||
                        player == electricalPlayer && currentSource == SoundSource.PLAYER_E ||
                        player == woodenPlayer && currentSource == SoundSource.PLAYER_N)
                    {
                    switchSource(SoundSource.NONE);
                    }
                }
            finally
                {
                lock.unlock();
                }
            }
        };

    public final Pool<PlayRequest> createRequestPool()
        {
        final Pool.PoolObjectFactory<PlayRequest> factory = new Pool.PoolObjectFactory<PlayRequest>()
            {
            @Override
            public PlayRequest createObject()
                {
                return new PlayRequest();
                }
            };

        // Passes 10 as the pool size to the framework Pool; requests come from
        // requestPool.newObject and return through requestPool.free.
        final int size = 10;
        return new Pool<PlayRequest>(factory, size);
        }

    /**
     * Pool-recycled, so its fields keep the values of a previous use until requestPlay overwrites
     * all three.
     */
    public static class PlayRequest
        {
        public SoundSource source;
        public Tape tape;
        public long startTime;
        }

    /**
     * Every method is empty; the three metronome players use it so that the Java players make no
     * sound.
     */
    public static class NullSoundProvider
            implements SoundProvider
        {
        @Override
        public void play()
            {
            }

        @Override
        public void stop()
            {
            }

        @Override
        public void prepareBell(boolean accented, float point)
            {
            }

        @Override
        public void prepareTick(boolean accented, float point)
            {
            }

        @Override
        public void prepareSilence(float point)
            {
            }

        @Override
        public void afterSoundActions__CalledOnlyByPlayer()
            {
            }
        }

    public static class MetronomeSoundProvider
            implements SoundProvider
        {
        public final Audio audio;
        /**
         * Starts as MECHANICAL and is guarded by lock, because setSound and getSound can run on
         * different threads.
         */
        public MetronomeSound sound;
        public final Lock lock;

        public MetronomeSoundProvider(Audio audio)
            {
            this.audio = audio;
            sound = MetronomeSound.MECHANICAL;
            lock = new ReentrantLock();
            }

        public void setSound(MetronomeSound sound)
            {
            lock.lock();
            try
                {
                this.sound = sound;
                }
            finally
                {
                lock.unlock();
                }
            }

        public MetronomeSound getSound()
            {
            MetronomeSound sound = null;
            lock.lock();
            try
                {
                sound = this.sound;
                }
            finally
                {
                lock.unlock();
                }
            return sound;
            }

        @Override
        public void play()
            {
            audio.play();
            }

        @Override
        public void stop()
            {
            audio.stop();
            }

        @Override
        public void prepareBell(boolean accented, float point)
            {
            // Do nothing.
            }

        @Override
        public void prepareTick(boolean accented, float point)
            {
            Audio.Track track = null;

            // The sound is read once under the lock, and the track is chosen outside it.
            final MetronomeSound sound;
            lock.lock();
            try
                {
                sound = this.sound;
                }
            finally
                {
                lock.unlock();
                }

            // A null sound, set through setSound, selects no track and plays nothing.
            if (sound != null)
                {
                switch (sound)
                    {
                    case MECHANICAL:
                        track = Audio.Track.MECHANICAL_TICK;
                        break;
                    case ELECTRICAL:
                        track = Audio.Track.ELECTRICAL_TICK;
                        break;
                    case WOODEN:
                        track = Audio.Track.WOODEN_TICK;
                        break;
                    default:
                        break;
                    }
                }

            // The name says prepare, but this calls audio.playTrack directly with the volume
            // passed as point.
            if (track != null)
                audio.playTrack(track, accented, point);
            }

        @Override
        public void prepareSilence(float point)
            {
            // Do nothing.
            }

        @Override
        public void afterSoundActions__CalledOnlyByPlayer()
            {
            // Do nothing.
            }
        }

    public static class MechanicalSoundProvider
        {
        public final Audio audio;

        public MechanicalSoundProvider(Audio audio)
            {
            this.audio = audio;
            }

        public void mechanicalTick(boolean accented, float volume)
            {
            playTrack(Audio.Track.MECHANICAL_TICK, accented, volume);
            }

        public void mechanicalBell(boolean accented, float volume)
            {
            playTrack(Audio.Track.MECHANICAL_BELL, accented, volume);
            }

        public void pureBell(boolean accented, float volume)
            {
            playTrack(Audio.Track.PURE_BELL, accented, volume);
            }

        public final void playTrack(Audio.Track track, boolean accented, float volume)
            {
            // The audio is stopped before the new track is set and played.
            audio.stop();
            audio.playTrack(track, accented, volume);
            audio.play();
            }
        }

    public static class SoundLogProvider
            implements SoundProvider,
            Audio.MarkerListener
        {
        public final Audio audio;
        public final TimeKeeper timeKeeper;
        /**
         * The SoundLog's own list, passed in by the constructor; each marker adds to it.
         */
        public final List<SoundLog.SoundEvent> events;
        public SoundLog.SoundEvent.SoundType soundType;
        public float volume;

        public SoundLogProvider(Audio audio, TimeKeeper timeKeeper, List<SoundLog.SoundEvent> events)
            {
            this.audio = audio;
            this.timeKeeper = timeKeeper;
            this.events = events;
            // Registers this provider for marker callbacks from audio, so onMarker is called by
            // that object.
            audio.setMarkerListener(this);
            }

        @Override
        public void play()
            {
            audio.play();
            }

        @Override
        public void stop()
            {
            audio.stop();
            }

        @Override
        public void prepareBell(boolean accented, float point)
            {
            soundType = SoundLog.SoundEvent.SoundType.BELL;
            volume = point;
            audio.playTrack(Audio.Track.MECHANICAL_BELL, accented, point);
            }

        @Override
        public void prepareTick(boolean accented, float point)
            {
            soundType = SoundLog.SoundEvent.SoundType.TICK;
            volume = point;
            audio.playTrack(Audio.Track.MECHANICAL_TICK, accented, point);
            }

        @Override
        public void prepareSilence(float point)
            {
            // Silence plays no track, but it is still recorded, so the next marker logs a SILENCE
            // event.
            soundType = SoundLog.SoundEvent.SoundType.SILENCE;
            volume = point;
            }

        @Override
        public void afterSoundActions__CalledOnlyByPlayer()
            {
            // Do nothing.
            }

        @Override
        public void onMarker()
            {
            // Each marker logs the type and volume from the last prepare call, with the time of
            // the marker itself. Before any prepare call, the type is null and the volume is 0.
            long nanoTime = timeKeeper.getNanoTime();
            SoundLog.SoundEvent event = new SoundLog.SoundEvent(soundType, nanoTime, volume);
            events.add(event);
            }
        }
    }

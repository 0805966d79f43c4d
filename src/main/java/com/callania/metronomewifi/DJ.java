/*
 * Drives the app's sound sources (metronome, rhythm editor, network rhythm and latency test)
 * through one MusicCenter, and turns its callbacks into state changes on the thread that built
 * this object, since every Handler here is created in the constructor. Each play request stores a
 * start time and element id in shared atomics, subscribes its tape to the playing-tape distributor
 * and asks MusicCenter to play. Metronome and network tapes come from a lock-guarded pool and go
 * back to it when MusicCenter reports them finished. Each source change other than none to none is
 * posted to RhythmHandler as an old/new pair; its listener sets the editor state, clears the
 * metronome marker and broadcasts play or stop. Calibration runs the latency test, counts its
 * marks through CalibrationHandler, and computes the latency when the test source gives way.
 */
package com.callania.metronomewifi;

import android.os.Handler;
import android.os.Message;

import com.callania.metronomewifi.editor.RhythmOrganizer;
import com.callania.metronomewifi.editor.model.Element;
import com.callania.metronomewifi.editor.model.Loop;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.metronome.MetronomeSkin;
import com.callania.metronomewifi.play.Markable;
import com.callania.metronomewifi.play.Marker;
import com.callania.metronomewifi.play.Recorder;
import com.callania.metronomewifi.play.Tape;
import com.callania.metronomewifi.time.TimeKeeper;
import com.evnoza.arnold.framework.utils.Pool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AudioLatencyInfo;
import unnamed.GroupManager;
import unnamed.TickSampleSet;

/**
 * Coordinates rhythm playback and audio latency calibration through
 * {@link AudioLatencyTest}, {@link Recorder} and {@link MusicCenter}.
 */
public class DJ
{

    /**
     * Progress of one calibration run, written by the calibration listener on the handler thread
     * and by computeCalibration, and read through getCalibrationState.
     */
    public static class CalibrationState
    {
        /**
         * Volatile, so a poll from another thread sees completion once the handler has set it.
         */
        public volatile boolean finished = false;
        /**
         * Set by skipCalibration, read by computeCalibration, and cleared again at each stage
         * start.
         */
        public boolean skipped = false;
        public boolean latencyApplied = false;
        public boolean failed = false;
        public int tickCount = 0;
        /**
         * One more than the last tick number reported, so the first mark, numbered 0, gives 1.
         */
        public int progress = 0;
        /**
         * Raw test result, reduced by one audio frame duration in nanoseconds and then scaled by
         * the device latency factor; reset leaves it and latencyApplied as they were.
         */
        public long latency = 0;

        public CalibrationState()
        {
        }

        /**
         * Runs at each stage start before the new tick count is stored; it clears the counters and
         * the finished, skipped and failed flags.
         */
        public void reset()
        {
            tickCount = 0;
            progress = 0;
            finished = false;
            skipped = false;
            failed = false;
        }
    }

    /**
     * Parameters of a metronome run kept between playMetronome and startMetronomeTape, because the
     * start can wait until an active group has been left.
     */
    public static class PendingPlayback
    {
        /**
         * Absolute start on the TimeKeeper clock: the time of the playMetronome call plus its
         * delay.
         */
        public long startNanoTime;
        public long duration;
        public int barCount;
        public int loopCount;
        public Markable markable;

        public PendingPlayback() {}
    }

    /**
     * Attached to the test source's marker while the latency test plays; each mark posts a
     * PROGRESS message so the step number reaches the calibration listener on the handler thread.
     */
    public class MarkCounter implements Markable
    {
        public int count = 0;

        public MarkCounter() {}

        public void reset()
        {
            count = 0;
        }

        @Override
        public void mark(int markId)
        {
            // Post-increment sends the value before counting it: the first mark sends 0 and the
            // second sends 1, which onProgress stores as progress 1 and 2.
            calibrationHandler.sendMessage(
                    calibrationHandler.obtainMessage(CalibrationHandler.PROGRESS,
                            count++, 0));
        }
    }

    /**
     * Tracks the editor rhythm: STARTING when it is requested, PLAYING when MusicCenter switches
     * to the editor source, STOPPING on a stop request, and INITIAL when the editor source gives
     * way.
     */
    public enum RhythmState
    {
        INITIAL,
        STARTING,
        PLAYING,
        STOPPING;
    }

    /**
     * UI callback for calibration, called from the calibration listener and so on the thread that
     * owns calibrationHandler.
     */
    public interface CalibrationCallback
    {
        void onCalibrationStarted(int stepCount);
        void onCalibrationProgress(int stepNumber);
        void onCalibrationFinished(boolean failed);
    }

    public interface EditorRhythmListener
    {
        void onEditorRhythmStateChange();
    }

    /**
     * Carries playing-number updates from the editor tape to the thread that created this handler,
     * where updatePlayingNumbers runs; it holds its listener weakly, so an update that arrives
     * after the listener is collected is dropped.
     */
    public static class MarkHandler extends Handler
    {
        public interface MarkListener
        {
            void onMarkUpdate();
        }

        /**
         * Private, but DJ posts it through playingNumbersListener, because Java lets a class reach
         * the private members of the classes nested inside it.
         */
        private static final int MARK_UPDATE = 0;

        /**
         * Weak, so a message left in the queue does not keep the listener alive; DJ keeps each
         * listener it passes in a final field.
         */
        public final WeakReference<MarkListener> listener;

        public MarkHandler(MarkListener listener)
        {
            this.listener = new WeakReference<>(listener);
        }

        public final void dispatch(Message msg, MarkListener listener)
        {
            // Only MARK_UPDATE is handled; any other what value is ignored.
            switch (msg.what) {
                case MARK_UPDATE: listener.onMarkUpdate(); break;
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            MarkListener listener = this.listener.get();
            if (listener != null) {
                dispatch(msg, listener);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Carries the calibration stage, progress and outcome from MarkCounter and computeCalibration
     * to the thread that created it; arg1 holds the tick count for STAGE_START and the tick number
     * for PROGRESS.
     */
    public static class CalibrationHandler extends Handler
    {
        public interface CalibrationListener
        {
            void onStageStart(int tickCount);
            void onProgress(int tickNumber);
            void onFailed();
            void onDone();
        }

        private static final int STAGE_START = 0;
        private static final int PROGRESS = 1;
        private static final int DONE = 2;
        private static final int FAILED = 3;

        public final WeakReference<CalibrationListener> listener;

        public CalibrationHandler(CalibrationListener listener)
        {
            this.listener = new WeakReference<>(listener);
        }

        public final void dispatch(Message msg, CalibrationListener listener)
        {
            // DONE and FAILED carry no arguments; an unknown what value calls nothing.
            switch (msg.what) {
                case STAGE_START: listener.onStageStart(msg.arg1); break;
                case PROGRESS: listener.onProgress(msg.arg1); break;
                case DONE: listener.onDone(); break;
                case FAILED: listener.onFailed(); break;
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            CalibrationListener listener = this.listener.get();
            if (listener != null) {
                dispatch(msg, listener);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Delivers source changes as numbered messages, so the reactions run on this handler's thread
     * in the order they were posted, not on the thread MusicCenter reported from.
     */
    public static class RhythmHandler extends Handler
    {
        public interface RhythmListener
        {
            void onClearPendingState();
            void onCalibrateLatency();
            void onMarkerReady();
            void onMeasureAndPrepare();
            void onMeasureAndPlay();
            void onMeasureAndIdle();
            void onClearMarkStopBroadcast();
            void onClearMarkAndStop();
            void onClearMarkPlayBroadcast();
            void onClearMarkAndIdle();
            void onPrepareBroadcast();
            void onPlayAndBroadcast();
            void onPrepareAndBroadcast();
            void onResetPlayingAndStop();
            void onBroadcastPlayOnly();
            void onPlayNotify();
            void onResetAndStop();
            void onResetAndPrepare();
            void onResetAndIdle();
            void onIdleMetronome();
            void onStartingIdle();
            void onStopAfterStarting();
            void onPlayAfterStarting();
            void onMarkerReset();
        }

        // Suffix letters: old and new sound source
        // (O - none, T - test, M - metronome, E - editor, N - network).
        private static final int    SOURCE_CHANGED_OT                   = 0,
                                    SOURCE_CHANGED_TO                   = 1,
                                    SOURCE_CHANGED_TT                   = 2,
                                    SOURCE_CHANGED_TM                   = 3,
                                    SOURCE_CHANGED_TE                   = 4,
                                    SOURCE_CHANGED_TN                   = 5,
                                    SOURCE_CHANGED_OM                   = 6,
                                    SOURCE_CHANGED_MO                   = 7,
                                    SOURCE_CHANGED_MM                   = 8,
                                    SOURCE_CHANGED_MT                   = 9,
                                    SOURCE_CHANGED_ME                   = 10,
                                    SOURCE_CHANGED_MN                   = 11,
                                    SOURCE_CHANGED_OE                   = 12,
                                    SOURCE_CHANGED_EO                   = 13,
                                    SOURCE_CHANGED_EE                   = 14,
                                    SOURCE_CHANGED_ET                   = 15,
                                    SOURCE_CHANGED_EM                   = 16,
                                    SOURCE_CHANGED_EN                   = 17,
                                    SOURCE_CHANGED_ON                   = 18,
                                    SOURCE_CHANGED_NO                   = 19,
                                    SOURCE_CHANGED_NN                   = 20,
                                    SOURCE_CHANGED_NT                   = 21,
                                    SOURCE_CHANGED_NM                   = 22,
                                    SOURCE_CHANGED_NE                   = 23;

        public final WeakReference<RhythmListener> listener;

        public RhythmHandler(RhythmListener listener)
        {
            this.listener = new WeakReference<>(listener);
        }

        public final void dispatch(Message msg, RhythmListener listener)
        {
            // Each code names the old and new source. For example, SOURCE_CHANGED_TO (test to
            // none) calls onCalibrateLatency, so latency is computed once the test tape stops; the
            // test to metronome, editor and network codes also measure, then act for the new
            // source.
            switch (msg.what) {
                case SOURCE_CHANGED_OT: listener.onClearPendingState(); break;
                case SOURCE_CHANGED_TO: listener.onCalibrateLatency(); break;
                case SOURCE_CHANGED_TT: listener.onMarkerReady(); break;
                case SOURCE_CHANGED_TM: listener.onMeasureAndPrepare(); break;
                case SOURCE_CHANGED_TE: listener.onMeasureAndPlay(); break;
                case SOURCE_CHANGED_TN: listener.onMeasureAndIdle(); break;
                case SOURCE_CHANGED_OM: listener.onPrepareBroadcast(); break;
                case SOURCE_CHANGED_MO: listener.onClearMarkStopBroadcast(); break;
                case SOURCE_CHANGED_MM: listener.onBroadcastPlayOnly(); break;
                case SOURCE_CHANGED_MT: listener.onClearMarkAndStop(); break;
                case SOURCE_CHANGED_ME: listener.onClearMarkPlayBroadcast(); break;
                case SOURCE_CHANGED_MN: listener.onClearMarkAndIdle(); break;
                case SOURCE_CHANGED_OE: listener.onPlayAndBroadcast(); break;
                case SOURCE_CHANGED_EO: listener.onResetPlayingAndStop(); break;
                case SOURCE_CHANGED_EE: listener.onPlayNotify(); break;
                case SOURCE_CHANGED_ET: listener.onResetAndStop(); break;
                case SOURCE_CHANGED_EM: listener.onResetAndPrepare(); break;
                case SOURCE_CHANGED_EN: listener.onResetAndIdle(); break;
                case SOURCE_CHANGED_ON: listener.onIdleMetronome(); break;
                case SOURCE_CHANGED_NO: listener.onStartingIdle(); break;
                case SOURCE_CHANGED_NN: listener.onMarkerReset(); break;
                case SOURCE_CHANGED_NT: listener.onStopAfterStarting(); break;
                case SOURCE_CHANGED_NM: listener.onPrepareAndBroadcast(); break;
                case SOURCE_CHANGED_NE: listener.onPlayAfterStarting(); break;
                default: break;
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            RhythmListener listener = this.listener.get();
            if (listener != null) {
                dispatch(msg, listener);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 699,000,000 ns, about 0.7 s, added to the current TimeKeeper time to set when the editor
     * tape starts.
     */
    private static final long PLAYBACK_START_TIME_GAP = 699000000L;

    /**
     * Shared by all calibration runs; beginCalibration resets it so that numbering starts at 0
     * each time.
     */
    public final MarkCounter markCounter = new MarkCounter();
    /**
     * Handed to MusicCenter at construction and read by computeLatency; beginCalibration empties
     * its events before each test.
     */
    public final SoundLog soundLog = new SoundLog();
    /**
     * Held in a field so the weak reference in markHandler stays reachable; it refreshes the
     * organizer's playing numbers on the handler thread.
     */
    public final MarkHandler.MarkListener markListener = new MarkHandler.MarkListener()
    {
        @Override
        public void onMarkUpdate()
        {
            updatePlayingNumbers();
        }
    };
    /**
     * A single shared instance, so a second playMetronome call made before the first has started
     * overwrites the parameters the first will use.
     */
    public final PendingPlayback pendingPlayback = new PendingPlayback();
    public final CalibrationState calibrationState = new CalibrationState();
    /**
     * Called by the editor tape when its playing numbers change; it only posts MARK_UPDATE, so the
     * organizer is updated on the handler thread.
     */
    public final Tape.OnPlayingNumbersChangeListener playingNumbersListener =
            new Tape.OnPlayingNumbersChangeListener()
    {
        @Override
        public void onPlayingNumbersChange()
        {
            markHandler.sendEmptyMessage(MarkHandler.MARK_UPDATE);
        }
    };
    public final AudioLatencyInfo audioLatencyInfo;
    public final Audio audio;
    public final Recorder recorder;
    /**
     * The constant from getFixedLatency, passed to every warm-up together with the warming tape.
     */
    public final long fixedLatency;
    public final Tape tapeWarming;
    /**
     * Source of metronome and network tapes; obtainTape and releaseTape reach it only while
     * holding lock.
     */
    public final Pool<Tape> tapePool;
    public final TimeKeeper timeKeeper;
    public final AudioLatencyTest latencyTest;
    /**
     * Start time of the last requested playback, or -1 when none has been requested or after a
     * stop; getStartNanoTime and getPlaybackTime both return it.
     */
    public final AtomicLong startNanoTime = new AtomicLong(-1);
    /**
     * Element the last playback starts from; -1 for metronome runs and for editor runs with no
     * selected element.
     */
    public final AtomicInteger startElementId = new AtomicInteger(-1);
    /**
     * Guards tapePool only, which is reached both from obtainTape and from the tape-finished
     * callback.
     */
    public final Lock lock = new ReentrantLock();
    /**
     * Each started editor, metronome and network tape is subscribed here; test and warming tapes
     * are not.
     */
    public final TapeDistributor playingTapeDistributor = new TapeDistributor();
    public final MarkHandler markHandler;
    public final CalibrationHandler calibrationHandler;
    /**
     * Kept in a field so CalibrationHandler's weak reference stays reachable for as long as this
     * DJ is.
     */
    public final CalibrationHandler.CalibrationListener calibrationListener;
    /**
     * Forwards each RhythmHandler callback to the DJ method of the same stem; held here so
     * rhythmHandler's weak reference stays reachable.
     */
    public final RhythmHandler.RhythmListener rhythmListener =
            new RhythmHandler.RhythmListener()
    {
        @Override
        public void onClearPendingState()
        {
            clearPendingState();
        }

        @Override
        public void onCalibrateLatency()
        {
            calibrateLatency();
        }

        @Override
        public void onMarkerReady()
        {
            markerReady();
        }

        @Override
        public void onMeasureAndPrepare()
        {
            measureAndPrepare();
        }

        @Override
        public void onMeasureAndPlay()
        {
            measureAndPlay();
        }

        @Override
        public void onMeasureAndIdle()
        {
            measureAndIdle();
        }

        @Override
        public void onClearMarkStopBroadcast()
        {
            clearMarkStopBroadcast();
        }

        @Override
        public void onClearMarkAndStop()
        {
            clearMarkAndStop();
        }

        @Override
        public void onClearMarkPlayBroadcast()
        {
            clearMarkPlayBroadcast();
        }

        @Override
        public void onClearMarkAndIdle()
        {
            clearMarkAndIdle();
        }

        @Override
        public void onPrepareBroadcast()
        {
            prepareBroadcast();
        }

        @Override
        public void onPlayAndBroadcast()
        {
            playAndBroadcast();
        }

        @Override
        public void onPrepareAndBroadcast()
        {
            prepareAndBroadcast();
        }

        @Override
        public void onResetPlayingAndStop()
        {
            resetPlayingAndStop();
        }

        @Override
        public void onBroadcastPlayOnly()
        {
            broadcastPlayOnly();
        }

        @Override
        public void onPlayNotify()
        {
            playNotify();
        }

        @Override
        public void onResetAndStop()
        {
            resetAndStop();
        }

        @Override
        public void onResetAndPrepare()
        {
            resetAndPrepare();
        }

        @Override
        public void onResetAndIdle()
        {
            resetAndIdle();
        }

        @Override
        public void onIdleMetronome()
        {
            idleMetronome();
        }

        @Override
        public void onStartingIdle()
        {
            startingIdle();
        }

        @Override
        public void onStopAfterStarting()
        {
            stopAfterStarting();
        }

        @Override
        public void onPlayAfterStarting()
        {
            playAfterStarting();
        }

        @Override
        public void onMarkerReset()
        {
            markerReset();
        }
    };
    public final RhythmHandler rhythmHandler;
    public final MusicCenter musicCenter;
    public final List<Loop> loops;
    public final ILogger logger;

    public final Tape tapeEditor;
    /**
     * May be null. toggleRhythm, startCalibration and playMetronome check it and, when a group is
     * joined and active, start only after leaving reports a ready group.
     */
    public GroupManager groupManager;
    /**
     * May be null, in which case play and stop broadcasts are skipped.
     */
    public NetworkCommunicator communicator;
    public EditorRhythmListener editorRhythmListener;
    public CalibrationCallback calibrationCallback;
    public final RhythmOrganizer rhythmOrganizer;
    public MetronomeSkin metronomeSkin;
    public final TickDescription tickDescription;

    /**
     * Written only through setRhythmState, so each change notifies the editor listener.
     */
    public RhythmState rhythmState = RhythmState.INITIAL;

    /**
     * sourceChanged only posts a message, so the state reactions run later on the handler thread,
     * while updateTickSource changes the tick description at once, before those reactions.
     */
    public final MusicCenter.SourceListener soundSourceListener =
            new MusicCenter.SourceListener()
    {
        @Override
        public void onSourceChanged(MusicCenter.SoundSource oldSource,
                                    MusicCenter.SoundSource newSource)
        {
            DJ.this.sourceChanged(oldSource, newSource);

            updateTickSource();
        }
    };

    public final MusicCenter.TapeListener tapeListener =
            new MusicCenter.TapeListener()
    {
        @Override
        public void onTapeFinished(MusicCenter.SoundSource source, Tape tape)
        {
            // Only metronome and network tapes come from tapePool, so only those go back; the
            // editor and warming tapes are fields here and test tapes come from the latency test.
            if (source == MusicCenter.SoundSource.PLAYER_M ||
                    source == MusicCenter.SoundSource.PLAYER_N) {
                if (tape != null) {
                    releaseTape(tape);
                }
            }
        }
    };

    /**
     * Keeps MusicCenter in step with settings once prepare has registered this listener; the two
     * sound listeners below target PLAYER_E and PLAYER_N.
     */
    public final AppSettings.OnBoostedVolumeChangeListener boostedVolumeListener =
            new AppSettings.OnBoostedVolumeChangeListener() {
                @Override
                public void onBoostedVolumeChange(boolean boostedVolume) {
                    musicCenter.setBoosted(boostedVolume);
                }
            };

    public final EditorSettings.OnMetronomeSoundChangeListener metronomeSoundListener =
            new EditorSettings.OnMetronomeSoundChangeListener() {
                @Override
                public void onMetronomeSoundChange(MetronomeSound metronomeSound) {
                    musicCenter.setMetronomeSound(MusicCenter.SoundSource.PLAYER_E, metronomeSound);
                }
            };

    public final NetworkSettings.OnMetronomeSoundChangeListener networkSoundListener =
            new NetworkSettings.OnMetronomeSoundChangeListener() {
                @Override
                public void onMetronomeSoundChange(MetronomeSound metronomeSound) {
                    musicCenter.setMetronomeSound(MusicCenter.SoundSource.PLAYER_N, metronomeSound);
                }
            };

    /**
     * The Handlers are created here with no Looper given, so their messages run on the
     * constructing thread, which must have a Looper; musicCenter is built before
     * createLatencyCallback, which captures it.
     */
    public DJ(
            Audio audio,
            AudioLatencyInfo audioLatencyInfo,
            TimeKeeper timeKeeper,
            RhythmOrganizer rhythmOrganizer,
            TickDescription tickDescription,
            ILogger logger)
    {
        this.audioLatencyInfo = audioLatencyInfo;
        this.audio = audio;
        this.recorder = new Recorder();
        // getFixedLatency returns a constant and reads no fields, so calling it before the other
        // fields are set does not change its result.
        this.fixedLatency = getFixedLatency();
        this.tapeWarming = StdTape.tapeFor(StdTape.Name.WARMING);
        this.tapeEditor = new Tape();
        // playingNumbersListener is already set here, because field initializers run before the
        // constructor body.
        this.tapeEditor.setOnPlayingNumbersChangeListener(playingNumbersListener);
        this.tapePool = createTapePool();
        this.timeKeeper = timeKeeper;
        this.rhythmOrganizer = rhythmOrganizer;
        this.tickDescription = tickDescription;
        this.markHandler = new MarkHandler(markListener);
        this.calibrationListener = new CalibrationHandler.CalibrationListener()
        {
            @Override
            public void onStageStart(int tickCount)
            {
                // Clears progress and flags left from an earlier run before the new tick count is
                // stored.
                calibrationState.reset();
                calibrationState.tickCount = tickCount;
                calibrationState.progress = 0;

                notifyCalibrationStarted(tickCount);
            }

            @Override
            public void onProgress(int tickNumber)
            {
                // Stores a count rather than an index: tick number 0 makes progress 1.
                calibrationState.progress = tickNumber + 1;

                notifyCalibrationProgress(tickNumber);
            }

            @Override
            public void onFailed()
            {
                // failed is written before the volatile finished, so a thread that reads finished
                // as true also sees failed.
                calibrationState.failed = true;
                calibrationState.finished = true;

                notifyCalibrationFinished(true);
            }

            @Override
            public void onDone()
            {
                calibrationState.finished = true;

                notifyCalibrationFinished(false);
            }
        };
        this.calibrationHandler = new CalibrationHandler(calibrationListener);
        this.rhythmHandler = new RhythmHandler(rhythmListener);
        this.logger = logger;
        this.loops = new ArrayList<>();
        // soundLog goes to MusicCenter here and to computeLatency later; prepare sets both
        // listeners again with the same objects.
        this.musicCenter = new MusicCenter(audio, timeKeeper, soundLog);
        this.musicCenter.setSourceListener(soundSourceListener);
        this.musicCenter.setTapeListener(tapeListener);

        // The callback also reads the musicCenter field; the argument is the same object, since
        // the field was assigned just above.
        AudioLatencyTest.TapePlayer latencyCallback = createLatencyCallback(musicCenter);

        this.latencyTest = new AudioLatencyTest(latencyCallback, timeKeeper, logger);
    }

    /**
     * Toggles the editor rhythm.
     *
     * While playing, the editor rhythm is stopped. In the initial state the editor rhythm is
     * started; if a group is joined and active, the group is left first and the rhythm is
     * started only when leaving succeeded. In other states nothing happens.
     */
    public void toggleRhythm()
    {
        switch (rhythmState) {
            case PLAYING: {
                setRhythmState(RhythmState.STOPPING);
                startNanoTime.set(-1);
                musicCenter.stopSource(MusicCenter.SoundSource.PLAYER_E);
                break;
            }

            // When an active group must be left first, the start waits for the leave callback, and
            // a leave that reports no ready group starts nothing.
            case INITIAL: {
                if (groupManager != null && groupManager.isJoinedActive()) {
                    groupManager.leaveGroup(new GroupManager.OperationCallback() {
                        @Override
                        public void onResult(boolean wasGroupReady, boolean skipped) {
                            if (wasGroupReady) {
                                startEditorRhythm();
                            }
                        }
                    });
                } else {
                    startEditorRhythm();
                }
            }
            // STARTING and STOPPING ignore the toggle, so a second press during a transition has
            // no effect.
            case STARTING:
            case STOPPING:
            default:
        }
    }

    /**
     * Nothing happens until prepare has supplied a skin.
     */
    public final void hideMechanics()
    {
        if (metronomeSkin != null) {
            metronomeSkin.setMechanicsQuite();
        }
    }

    /**
     * Marks the run skipped before stopping the test, so computeCalibration, run when the test
     * source later gives way, reports DONE without measuring.
     */
    public void skipCalibration()
    {
        logger.log("DJ: skip calibration");

        calibrationState.skipped = true;

        latencyTest.stopTest();
    }

    public void cancelWarmup()
    {
        musicCenter.cancelWarmup();
    }

    /**
     * Once the warm-up deadline has passed, the player is marked ready before readiness is read;
     * isWarmingFailed reads the same two values, so calling it before or after this method can
     * change what it reports.
     */
    public boolean isWarmed()
    {
        if (musicCenter.isWarmupReached()) {
            musicCenter.markReady();
        }
        return musicCenter.isReady();
    }

    public boolean isWarming()
    {
        return musicCenter.isWarmingUp();
    }

    /**
     * A warm-up that has reached its deadline without the player becoming ready has failed.
     */
    public boolean isWarmingFailed()
    {
        return musicCenter.isWarmupReached() && !musicCenter.isReady();
    }

    /**
     * Ends a failed warm-up, so that a new one can start.
     */
    public void resetWarming()
    {
        musicCenter.cancelWarmup();
    }

    /**
     * Sounds of the mechanics (the beats its accenter counts), played at once.
     */
    public void tick(boolean boosted)
    {
        musicCenter.mechanicalTick(boosted);
    }

    public void bell(boolean boosted)
    {
        musicCenter.mechanicalBell(boosted);
    }

    public void quietPureBell(boolean boosted)
    {
        musicCenter.pureBell(boosted);
    }

    /**
     * Gives the organizer the editor source's marker; resetEditor calls this on each switch away
     * from the editor.
     */
    public final void skipEditorPlayMode()
    {
        Marker marker = musicCenter.getMarker(MusicCenter.SoundSource.PLAYER_E);

        rhythmOrganizer.skipPlayMode(marker);
    }

    /**
     * Detaches whatever markable playMetronome attached to the metronome marker.
     */
    public final void clearMarkable()
    {
        musicCenter.getMarker(MusicCenter.SoundSource.PLAYER_M).setMarkable(null);
    }

    public TapeDistributor getPlayingTapeDistributor()
    {
        return playingTapeDistributor;
    }

    public int getStartElementId()
    {
        return startElementId.get();
    }

    public long getStartNanoTime()
    {
        return startNanoTime.get();
    }

    /**
     * The tape comes from the pool; pass it to playNetworkRhythm, and tapeListener returns it when
     * the network source finishes.
     */
    public Tape getTapeForNetworkRhythm()
    {
        return obtainTape();
    }

    public void playNetworkRhythm(long nanoTime,
                                  int elementId,
                                  Tape tapeNetwork)
    {
        logger.log("DJ: play network rhythm");

        // A rejected call leaves startNanoTime, startElementId and the tape untouched, and the
        // tape stays with the caller instead of going back to the pool.
        if (nanoTime == -1 || tapeNetwork == null) {
            if (nanoTime == -1) {
                logger.log("DJ: wrong start time");
            } else if (tapeNetwork == null) {
                logger.log("DJ: tape is null");
            }
            return;
        }

        tapeNetwork.start(elementId);

        startNanoTime.set(nanoTime);
        startElementId.set(elementId);

        playingTapeDistributor.subscribe(tapeNetwork);

        // After this tape finishes, tapeListener returns it to the pool.
        musicCenter.requestPlay(MusicCenter.SoundSource.PLAYER_N, tapeNetwork, nanoTime);
    }

    public void stopNetworkRhythm()
    {
        logger.log("DJ: stop network rhythm");

        // startNanoTime is shared by all sources, so this clears it even when another source set
        // it last.
        startNanoTime.set(-1);

        musicCenter.stopSource(MusicCenter.SoundSource.PLAYER_N);
    }

    public void startWarmup()
    {
        musicCenter.warmUp(tapeWarming, fixedLatency);
    }

    /**
     * Only a PLAYING editor moves to STOPPING; a STARTING one keeps its state, though MusicCenter
     * stops every source.
     */
    public void stopAll()
    {
        if (rhythmState == RhythmState.PLAYING) {
            setRhythmState(RhythmState.STOPPING);
        }

        startNanoTime.set(-1);

        musicCenter.stopAll();

        hideMechanics();
    }

    /**
     * Unlike toggleRhythm, this also stops a rhythm that is still STARTING; INITIAL and STOPPING
     * are left alone.
     */
    public void stopEditorRhythm()
    {
        if ((rhythmState == RhythmState.PLAYING) ||
                (rhythmState == RhythmState.STARTING)) {
            setRhythmState(RhythmState.STOPPING);
            startNanoTime.set(-1);
            musicCenter.stopSource(MusicCenter.SoundSource.PLAYER_E);
        }
    }

    /**
     * Stops metronome playback.
     *
     * Sets playback start time to {@code -1}. Calls {@link MusicCenter#stopSource}
     * with source {@link MusicCenter.SoundSource#PLAYER_M}.
     */
    public void stopMetronome()
    {
        startNanoTime.set(-1);
        musicCenter.stopSource(MusicCenter.SoundSource.PLAYER_M);
    }

    /**
     * Asks the editor player directly, while rhythmState follows MusicCenter's source reports
     * through the handler.
     */
    public boolean isEditorPlaying()
    {
        return musicCenter.getPlayer(MusicCenter.SoundSource.PLAYER_E).isPlaying();
    }

    public boolean isNetworkPlaying()
    {
        return musicCenter.getPlayer(MusicCenter.SoundSource.PLAYER_N).isPlaying();
    }

    /**
     * True for any source, the latency test and metronome included.
     */
    public boolean isPlayerPlaying()
    {
        return musicCenter.getCurrentSource() != MusicCenter.SoundSource.NONE;
    }

    /**
     * STAGE_START is posted whatever the group outcome; the test itself begins only through
     * beginCalibration.
     */
    public void startCalibration()
    {
        // Sent as arg1 and stored by the listener in calibrationState.tickCount.
        int tickCount = latencyTest.getTickCount();

        calibrationHandler.sendMessage(
                calibrationHandler.obtainMessage(CalibrationHandler.STAGE_START, tickCount, 0));

        if (groupManager != null && groupManager.isJoinedActive()) {
            groupManager.leaveGroup(new GroupManager.OperationCallback() {
                @Override
                public void onResult(boolean wasGroupReady, boolean skipped) {
                    if (wasGroupReady) {
                        beginCalibration();
                    }
                }
            });
        } else {
            beginCalibration();
        }
    }

    public void setSoundEnabled(boolean enabled)
    {
        // Disabling stops whatever plays; the next play request sounds again.
        if (!enabled) {
            musicCenter.stopAll();
        }
    }

    public void setSoundBoost(boolean boost)
    {
        musicCenter.setBoosted(boost);
    }

    /**
     * Same call as setSoundBoost.
     */
    public void setVolumeBoost(boolean boost)
    {
        musicCenter.setBoosted(boost);
    }

    public void setEditorSound(boolean sound, float level)
    {
        musicCenter.startTick(MusicCenter.SoundSource.PLAYER_E, sound, level);
    }

    /**
     * A second adjustment, separate from the one computeCalibration sets through
     * setNanoTimeAdjustment1.
     */
    public void setLatencyCorrection(long correction)
    {
        musicCenter.setNanoTimeAdjustment2(correction);
    }

    /**
     * @return the correction as the players hold it, within plus or minus 250 ms.
     */
    public long getLatencyAdjustment()
    {
        return musicCenter.getWoodenAdjustment2();
    }

    /**
     * The factory makes blank tapes; startMetronomeTape clears each one it takes before recording,
     * so a reused metronome tape carries nothing over.
     */
    public final Pool<Tape> createTapePool()
    {
        Pool.PoolObjectFactory<Tape> factory = new Pool.PoolObjectFactory<Tape>()
        {
            @Override
            public Tape createObject()
            {
                return new Tape();
            }
        };

        return new Pool<>(factory, 10);
    }

    public void stopAudio()
    {
        musicCenter.stopAll();
    }

    public final void notifyEditorRhythmStateChange()
    {
        if (editorRhythmListener != null) {
            editorRhythmListener.onEditorRhythmStateChange();
        }
    }

    public CalibrationState getCalibrationState()
    {
        return calibrationState;
    }

    public RhythmState getRhythmState()
    {
        return rhythmState;
    }

    public long getPlaybackTime()
    {
        return startNanoTime.get();
    }

    /**
     * Holds the lock that releaseTape uses, so taking and returning tapes never interleave.
     */
    public final Tape obtainTape()
    {
        lock.lock();

        try {
            return tapePool.newObject();
        } finally {
            lock.unlock();
        }
    }

    public void refreshPlayingNumbers()
    {
        updatePlayingNumbers();
    }

    /**
     * Walks the loops list that startEditorRhythm fills; before the first editor start the list is
     * empty and nothing is updated.
     */
    public final void updatePlayingNumbers()
    {
        for (Loop l: loops) {
            int id = l.getId();
            // Each loop's playing number is read from the editor tape by the loop's id and handed
            // to the organizer under the same id.
            int playingNumber = tapeEditor.getPlayingNumber(id);

            rhythmOrganizer.setPlayingNumber(id, playingNumber);
        }
    }

    /**
     * PLAYER_T has no tick source and reaches default, so the description keeps its previous
     * source during the latency test.
     */
    public final void updateTickSource()
    {
        MusicCenter.SoundSource source = musicCenter.getCurrentSource();

        switch (source) {
            case PLAYER_M:
                tickDescription.setSource(TickDescription.TickSource.METRONOME);
                break;
            case PLAYER_E:
                tickDescription.setSource(TickDescription.TickSource.EDITOR);
                break;
            case PLAYER_N:
                tickDescription.setSource(TickDescription.TickSource.NETWORK);
                break;
            case NONE:
                tickDescription.setSource(TickDescription.TickSource.NONE);
                break;
            default:
                break;
        }
    }

    /**
     * The mark numbering and the sound log are reset before the test starts, so computeLatency
     * sees only this run's events and progress starts again at 0.
     */
    public final void beginCalibration()
    {
        logger.log("DJ: calibrate");

        markCounter.reset();
        soundLog.events.clear();
        latencyTest.startTest();
    }

    /**
     * Sets STARTING first; PLAYING follows only when MusicCenter reports the switch to the editor
     * source.
     */
    public final void startEditorRhythm()
    {
        setRhythmState(RhythmState.STARTING);

        // The editor tape is rebuilt from the current rhythm on each start.
        recorder.clearTape(tapeEditor);
        rhythmOrganizer.recordRhythm(recorder, tapeEditor);

        // Refilled to match the rhythm just recorded; updatePlayingNumbers walks this list.
        loops.clear();

        rhythmOrganizer.fillLoopsList(loops);

        // The start time is taken after recording, so recording time does not shorten the gap;
        // with a clock at 5,000,000,000 ns the tape starts at 5,699,000,000.
        long startNanoTime = timeKeeper.getNanoTime() + PLAYBACK_START_TIME_GAP;
        Element e = rhythmOrganizer.getSelectedElement();
        // With no selection the start element is -1, the same value metronome runs use.
        int elementId = (e != null) ? e.getId() : -1;

        tapeEditor.start(elementId);

        Marker marker = musicCenter.getMarker(MusicCenter.SoundSource.PLAYER_E);

        rhythmOrganizer.setPlayMode(marker);

        this.startNanoTime.set(startNanoTime);
        this.startElementId.set(elementId);
        playingTapeDistributor.subscribe(tapeEditor);

        musicCenter.requestPlay(MusicCenter.SoundSource.PLAYER_E, tapeEditor, startNanoTime);
    }

    /**
     * Starts metronome playback with {@link #pendingPlayback} parameters.
     * Obtains {@link Tape} from {@link #tapePool}, clears tape and records its content
     * using method {@link Recorder#record(Tape, long, int, int)}. Sets associated with
     * {@link MusicCenter.SoundSource#PLAYER_M} {@link Markable} from the pending parameters.
     * Sets {@link #startNanoTime} from the pending parameters, and sets {@link #startElementId} to
     * {@code -1}. Subscribes {@link #playingTapeDistributor} to the tape. Calls
     * {@link MusicCenter#requestPlay} for source {@link MusicCenter.SoundSource#PLAYER_M}.
     */
    public final void startMetronomeTape()
    {
        final Tape tape = obtainTape();

        recorder.clearTape(tape);
        recorder.record(tape, pendingPlayback.duration, pendingPlayback.barCount,
                pendingPlayback.loopCount);
        tape.start(-1);
        // The markable may be null; clearMarkable sets it to null again when the metronome source
        // gives way.
        musicCenter.getMarker(MusicCenter.SoundSource.PLAYER_M).setMarkable(pendingPlayback.markable);

        startNanoTime.set(pendingPlayback.startNanoTime);
        startElementId.set(-1);
        playingTapeDistributor.subscribe(tape);

        musicCenter.requestPlay(MusicCenter.SoundSource.PLAYER_M, tape, pendingPlayback.startNanoTime);
    }

    /**
     * Schedules metronome playback after the given delay; leaves an active group first.
     */
    public void playMetronome(long delay,
                              long duration,
                              int barCount,
                              int loopCount,
                              Markable markable)
    {
        // Fixed at call time, not when the group has been left, so time spent leaving comes out of
        // the delay; a 500 ms delay with a 200 ms leave starts 300 ms after the leave.
        pendingPlayback.startNanoTime = timeKeeper.getNanoTime() + delay;
        pendingPlayback.duration = duration;
        pendingPlayback.barCount = barCount;
        pendingPlayback.loopCount = loopCount;
        pendingPlayback.markable = markable;

        if (groupManager != null && groupManager.isJoinedActive()) {
            groupManager.leaveGroup(new GroupManager.OperationCallback() {
                @Override
                public void onResult(boolean wasGroupReady, boolean skipped) {
                    if (wasGroupReady) {
                        startMetronomeTape();
                    }
                }
            });
        } else {
            startMetronomeTape();
        }
    }

    /**
     * Applies the stored boost and sound settings before registering the change listeners, then
     * sets the tick source from whatever MusicCenter is playing now.
     */
    public void prepare(TickSampleSet tickSampleSet,
                        MetronomeSkin metronomeSkin,
                        AppSettings appSettings,
                        EditorSettings editorSettings,
                        NetworkSettings networkSettings)
    {
        musicCenter.initSamples(tickSampleSet);

        boolean boostedVolume = appSettings.isBoostedVolume();
        MetronomeSound editorSound = editorSettings.getMetronomeSound();
        MetronomeSound networkSound = networkSettings.getMetronomeSound();

        musicCenter.setBoosted(boostedVolume);
        musicCenter.setMetronomeSound(MusicCenter.SoundSource.PLAYER_E, editorSound);
        musicCenter.setMetronomeSound(MusicCenter.SoundSource.PLAYER_N, networkSound);
        musicCenter.setSourceListener(soundSourceListener);
        musicCenter.setTapeListener(tapeListener);

        this.metronomeSkin = metronomeSkin;

        appSettings.addOnBoostedVolumeChangeListener(boostedVolumeListener);
        editorSettings.setMetronomeSoundListener(metronomeSoundListener);
        networkSettings.setMetronomeSoundChangeListener(networkSoundListener);

        updateTickSource();
    }

    public void setCommunicator(NetworkCommunicator communicator)
    {
        this.communicator = communicator;
    }

    public void setGroupManager(GroupManager groupManager)
    {
        this.groupManager = groupManager;
    }

    public void setTickSampleSet(TickSampleSet tickSampleSet)
    {
        musicCenter.initSamples(tickSampleSet);
    }

    public void release(TickSampleSet tickSampleSet)
    {
        musicCenter.releaseAll(tickSampleSet);
    }

    public void setEditorRhythmListener(EditorRhythmListener editorRhythmListener)
    {
        this.editorRhythmListener = editorRhythmListener;
    }

    public void setCalibrationCallback(CalibrationCallback calibrationCallback)
    {
        this.calibrationCallback = calibrationCallback;
    }

    /**
     * Clears only when the same instance is registered, so an older owner cannot remove a newer
     * listener.
     */
    public void removeEditorRhythmListener(EditorRhythmListener listener)
    {
        if (this.editorRhythmListener == listener) {
            this.editorRhythmListener = null;
        }
    }

    public void removeCalibrationCallback(CalibrationCallback callback)
    {
        if (this.calibrationCallback == callback) {
            this.calibrationCallback = null;
        }
    }

    public final void notifyCalibrationStarted(int stepCount)
    {
        // The field is read once into a local, so a removal between the null check and the call
        // cannot cause a NullPointerException.
        CalibrationCallback callback = calibrationCallback;
        if (callback != null) {
            callback.onCalibrationStarted(stepCount);
        }
    }

    public final void notifyCalibrationProgress(int stepNumber)
    {
        CalibrationCallback callback = calibrationCallback;
        if (callback != null) {
            callback.onCalibrationProgress(stepNumber);
        }
    }

    public final void notifyCalibrationFinished(boolean failed)
    {
        CalibrationCallback callback = calibrationCallback;
        if (callback != null) {
            callback.onCalibrationFinished(failed);
        }
    }

    public final void broadcastPlay()
    {
        // Same single read as the notify methods, for a communicator that may be cleared.
        NetworkCommunicator communicator = this.communicator;
        if (communicator != null) {
            communicator.broadcastPlay();
        }
    }

    public final void broadcastStop()
    {
        NetworkCommunicator communicator = this.communicator;
        if (communicator != null) {
            communicator.broadcastStop();
        }
    }

    /**
     * Notifies on every call, even when the state does not change.
     */
    public final void setRhythmState(RhythmState rhythmState)
    {
        this.rhythmState = rhythmState;

        notifyEditorRhythmStateChange();
    }

    public final void playNotify()
    {
        broadcastPlay();
    }

    public final void idleMetronome()
    {
        idle();
    }

    public final void clearPendingState()
    {
        stopped();
    }

    /**
     * None to editor: the editor becomes PLAYING and peers are told to play.
     */
    public final void playAndBroadcast()
    {
        setPlaying();
        broadcastPlay();
    }

    /**
     * Editor to none: play mode is left, the state returns to INITIAL, and peers are told to stop.
     */
    public final void resetPlayingAndStop()
    {
        resetEditor();
        broadcastStop();
    }

    public final void prepareBroadcast()
    {
        prepareStart();
        broadcastPlay();
    }

    public final void broadcastPlayOnly()
    {
        broadcastPlay();
    }

    /**
     * Editor to metronome: the editor state is reset, then play is broadcast for the metronome.
     */
    public final void resetAndPrepare()
    {
        resetEditor();
        prepareStart();
        broadcastPlay();
    }

    public final void resetAndIdle()
    {
        resetEditor();
        idle();
    }

    public final void markerReady()
    {
        // Nothing to do when the test source restarts.
    }

    /**
     * Editor to test: the editor state is reset and peers are told to stop.
     */
    public final void resetAndStop()
    {
        resetEditor();
        stopped();
        broadcastStop();
    }

    /**
     * Test to metronome: latency from the finished test is computed before play is broadcast.
     */
    public final void measureAndPrepare()
    {
        measureLatency();
        prepareStart();
        broadcastPlay();
    }

    public final void measureAndPlay()
    {
        measureLatency();
        setPlaying();
        broadcastPlay();
    }

    public final void measureAndIdle()
    {
        measureLatency();
        idle();
    }

    /**
     * Metronome to editor: the metronome marker is cleared and the mechanics hidden, then the
     * editor becomes PLAYING.
     */
    public final void clearMarkPlayBroadcast()
    {
        clearMarkAndHide();
        setPlaying();
        broadcastPlay();
    }

    public final void startingIdle()
    {
        starting();
    }

    /**
     * Network to test: peers are told to stop.
     */
    public final void stopAfterStarting()
    {
        starting();
        stopped();
        broadcastStop();
    }

    /**
     * Network to editor: the editor becomes PLAYING and play is broadcast.
     */
    public final void playAfterStarting()
    {
        starting();
        setPlaying();
        broadcastPlay();
    }

    /**
     * Metronome to none: the marker is cleared and stop broadcast; the mechanics are not hidden on
     * this path.
     */
    public final void clearMarkStopBroadcast()
    {
        clearMark();
        broadcastStop();
    }

    public final void prepareAndBroadcast()
    {
        starting();
        prepareStart();
        broadcastPlay();
    }

    /**
     * Metronome to test: the marker is cleared, the mechanics hidden, and stop broadcast.
     */
    public final void clearMarkAndStop()
    {
        clearMarkAndHide();
        stopped();
        broadcastStop();
    }

    public final void clearMarkAndIdle()
    {
        clearMarkAndHide();
        idle();
    }

    public final void markerReset()
    {
        // Nothing to do when the network source restarts.
    }

    /**
     * Detaches the metronome marker's markable, so the finished run no longer receives marks.
     */
    public final void clearMark()
    {
        clearMarkable();
    }

    public final void clearMarkAndHide()
    {
        clearMark();
        hideMechanics();
    }

    public final void starting()
    {
        // Nothing to do when network playback ends.
    }

    public final void measureLatency()
    {
        computeCalibration();
    }

    public final void calibrateLatency()
    {
        measureLatency();
    }

    public final void setPlaying()
    {
        setRhythmState(RhythmState.PLAYING);
    }

    public final void prepareStart()
    {
        // Nothing to do when metronome playback begins.
    }

    /**
     * The organizer leaves play mode before the state listener hears of INITIAL.
     */
    public final void resetEditor()
    {
        skipEditorPlayMode();
        setRhythmState(RhythmState.INITIAL);
    }

    public final void idle()
    {
        // Nothing to do when network playback begins.
    }

    public final void stopped()
    {
        // Nothing to do when the latency test begins.
    }

    /**
     * Runs when the test source gives way. A skipped run reports DONE without calling
     * setNanoTimeAdjustment1, so MusicCenter keeps its earlier adjustment.
     */
    public final void computeCalibration()
    {
        if (calibrationState.skipped) {
            logger.log("DJ: calibration skipped");
            calibrationHandler.sendEmptyMessage(CalibrationHandler.DONE);
            return;
        }
        try {
            // On a retrieval failure the assignment never happens, so the earlier latency value
            // stays in calibrationState.
            calibrationState.latency = latencyTest.computeLatency(soundLog);
        } catch (AudioLatencyTest.DataRetrievalException e) {
            logger.log("DJ: " + e.getMessage());
            logger.log("DJ: calibration failed");
            calibrationHandler.sendEmptyMessage(CalibrationHandler.FAILED);
            return;
        }

        logger.log("DJ: audio latency before correction = " + calibrationState.latency);

        // This checks the raw value; the frame correction below is applied after this test.
        if (calibrationState.latency < 0) {
            logger.log("DJ: negative audio latency");
            logger.log("DJ: calibration failed");
            calibrationHandler.sendEmptyMessage(CalibrationHandler.FAILED);
            return;
        }

        long frameDuration = audio.getFrameDurationNanos();

        logger.log("DJ: audio marker shift = " + frameDuration);

        // Example: a raw 80,000,000 minus a 20,000,000 frame gives 60,000,000.
        calibrationState.latency -= frameDuration;

        logger.log("DJ: audio latency after correction = " + calibrationState.latency);

        float latencyFactor = audioLatencyInfo.getLatencyFactor();

        logger.log("DJ: audio latency adjusting factor = " + latencyFactor);

        // Compound multiplication by a float casts back to long and drops the fraction: 60,000,000
        // times 1.25 gives 75,000,000.
        calibrationState.latency *= latencyFactor;
        calibrationState.latencyApplied = true;

        logger.log("DJ: audio latency = " + calibrationState.latency);

        // The adjustment reaches MusicCenter only after a successful computation, with
        // latencyApplied set just before.
        musicCenter.setNanoTimeAdjustment1(calibrationState.latency);

        // Read back only for the log.
        long timeAdjustment = musicCenter.getMechanicalAdjustment1();

        logger.log("DJ: common nano time adjustment = " + timeAdjustment);

        // DONE is posted last, so finished becomes true only after the adjustment is in
        // MusicCenter.
        calibrationHandler.sendEmptyMessage(CalibrationHandler.DONE);
    }

    /**
     * Processes the source changing event.
     *
     * @param oldSource  the source of sound before the event.
     * @param newSource  the source of sound after the event.
     */
    public final void sourceChanged(MusicCenter.SoundSource oldSource,
            MusicCenter.SoundSource newSource)
    {
        // None to none posts nothing; every other pair posts exactly one message, handled later in
        // posting order.
        final MusicCenter.SoundSource none = MusicCenter.SoundSource.NONE;
        final MusicCenter.SoundSource testing = MusicCenter.SoundSource.PLAYER_T;
        final MusicCenter.SoundSource metronome = MusicCenter.SoundSource.PLAYER_M;
        final MusicCenter.SoundSource editor = MusicCenter.SoundSource.PLAYER_E;
        final MusicCenter.SoundSource network = MusicCenter.SoundSource.PLAYER_N;

        if (oldSource == none) {
            if (newSource != none) {
                if (newSource == testing) {
                    rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_OT);
                } else if (newSource == metronome) {
                    rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_OM);
                } else if (newSource == editor) {
                    rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_OE);
                } else if (newSource == network) {
                    rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_ON);
                }
            }
        } else if (oldSource == testing) {
            if (newSource == none) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_TO);
            } else if (newSource == testing) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_TT);
            } else if (newSource == metronome) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_TM);
            } else if (newSource == editor) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_TE);
            } else if (newSource == network) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_TN);
            }
        } else if (oldSource == metronome) {
            if (newSource == none) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_MO);
            } else if (newSource == testing) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_MT);
            } else if (newSource == metronome) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_MM);
            } else if (newSource == editor) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_ME);
            } else if (newSource == network) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_MN);
            }
        } else if (oldSource == editor) {
            if (newSource == none) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_EO);
            } else if (newSource == testing) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_ET);
            } else if (newSource == metronome) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_EM);
            } else if (newSource == editor) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_EE);
            } else if (newSource == network) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_EN);
            }
        } else if (oldSource == network) {
            if (newSource == none) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_NO);
            } else if (newSource == testing) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_NT);
            } else if (newSource == metronome) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_NM);
            } else if (newSource == editor) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_NE);
            } else if (newSource == network) {
                rhythmHandler.sendEmptyMessage(RhythmHandler.SOURCE_CHANGED_NN);
            }
        }
    }

    /**
     * Gives the latency test a way to play its tapes on the test source; each start attaches
     * markCounter to that source's marker, so every mark posts progress.
     */
    public final AudioLatencyTest.TapePlayer createLatencyCallback(final MusicCenter musicCenter)
    {
        return new AudioLatencyTest.TapePlayer()
        {
            @Override
            public void startAt(Tape tape, long startNanoTime)
            {
                // The marker comes from the field and play is requested on the argument; the
                // constructor passes the field, so both name one MusicCenter.
                Marker warmingMarker = DJ.this.musicCenter.getMarker(
                        MusicCenter.SoundSource.PLAYER_T);

                warmingMarker.setMarkable(markCounter);
                musicCenter.requestPlay(MusicCenter.SoundSource.PLAYER_T,
                        tape, startNanoTime);
            }

            @Override
            public void stop()
            {
                musicCenter.stopSource(MusicCenter.SoundSource.PLAYER_T);
            }
        };
    }

    /**
     * Called by tapeListener when a metronome or network tape finishes; do not use the tape
     * afterwards, since obtainTape may hand it out again.
     */
    public final void releaseTape(final Tape tape)
    {
        lock.lock();

        try {
            tapePool.free(tape);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a fixed constant that startWarmup passes with the warming tape.
     */
    public final long getFixedLatency()
    {
        return 1153846144L;
    }
}

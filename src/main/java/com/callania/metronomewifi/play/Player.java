package com.callania.metronomewifi.play;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.callania.metronomewifi.time.TimeKeeper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static android.os.Process.THREAD_PRIORITY_URGENT_AUDIO;

/**
 * <p>
 * Thread player.
 * </p>
 */
public class Player implements Marker {

    /**
     * Time absence marker. Means that the player isn't working.
     */
    public static final long NO_TIME = -1;

    /**
     * First time adjustment limit.
     */
    public static final long NANO_TIME_ADJUSTMENT_1_LIMIT = 200_000_000;

    /**
     * Second time adjustment limit.
     */
    public static final long NANO_TIME_ADJUSTMENT_2_LIMIT = 250_000_000;

    /**
     * <p>
     * Player thread.
     * </p>
     */
    public class Ticker {

        /**
         * Runnable to run.
         */
        public final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Priority is set from inside the thread that runs the loop, so the busy tick loop
                // itself gets urgent-audio priority.
                Process.setThreadPriority(THREAD_PRIORITY_URGENT_AUDIO);
                tickLoop();
            }
        };

        /**
         * Thread pool.
         */
        public final Executor executor;

        public class PriorityThread extends Thread {

            public PriorityThread(final Runnable target) {
                super(target);
            }

            @Override
            public void run() {
                int tid = Process.myTid();
                Process.setThreadPriority(tid, THREAD_PRIORITY_URGENT_AUDIO);
                super.run();
            }

            @Override
            public void interrupt() {
                // Clearing running makes tickLoop exit after an interrupt, including one that ends
                // a timed wait.
                super.interrupt();
                running = false;
            }
        }

        /**
         * Element identifier of the record element, which is stopped on at the moment.
         */
        public final AtomicInteger currentElementId = new AtomicInteger(Markable.NO_ELEMENT_ID);

        /**
         * Element identifier of the marked element.
         */
        public final AtomicInteger markedElementId = new AtomicInteger(Markable.NO_ELEMENT_ID);

        /**
         * {@code true} if thread is running.
         */
        public volatile boolean running;

        /**
         * {@code true} while a loop task is queued or looping. Changed under the lock.
         */
        public boolean looping;

        /**
         * Time of next tick at nanoseconds from the beginning of the era.
         */
        public long nextTime;

        /**
         * Indicates that the next sound is prepared and should be played.
         */
        public boolean playPending;

        public boolean accented;

        public boolean fake;

        /**
         * {@link Tape#nextTick()} call is not needed for the first tick after reset.
         */
        public boolean skipNextTick;

        /**
         * Volume of sounds.
         */
        public final float volume;

        /**
         * Always false, so the sound provider never gets a mute request from here; fake ticks are
         * silenced by volume instead.
         */
        public final boolean mute = false;

        /**
         * Sets parameters and provides thread pool.
         *
         * @param volume Volume of sounds.
         */
        public Ticker(final float volume) {
            this.volume = volume;

            ThreadFactory threadFactory = new ThreadFactory() {

                @Override
                public Thread newThread(final Runnable r) {
                    return new PriorityThread(r);
                }
            };
            // One worker thread only: a second start queues behind a loop that has not finished
            // yet instead of running beside it.
            executor = Executors.newSingleThreadExecutor(threadFactory);
            running = false;
        }

        /**
         * Checks if ticker is spinning.
         *
         * @return {@code true} if ticker is spinning.
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * Starts thread.
         */
        public void start() {
            // Reset runs before running is set and the task is queued, so the loop starts with the
            // new tape's timing.
            reset();
            running = true;
            if (!looping) {
                looping = true;
                executor.execute(runnable);
            }
        }

        /**
         * Sets thread state for continue when next tape is set.
         */
        public void restart() {
            // Only recomputes the timing for the new tape while the loop keeps running. It is
            // called under the lock from play.
            reset();
        }

        /**
         * Stops thread.
         */
        public void cancel() {
            running = false;
        }

        /**
         * Resets parameters.
         */
        public final void reset() {

            currentElementId.set(Markable.NO_ELEMENT_ID);
            markedElementId.set(Markable.NO_ELEMENT_ID);
            // Zeroed so the whole current adjustment is applied again from the new start time,
            // within the cap.
            lastNanoTime1 = 0;
            lastNanoTime2 = 0;
            // Each tick is prepared 14 ms before it sounds. Example: a start at T gives the first
            // prepare at T - 14 ms and the sound at T.
            nextTime = playStartTime - 14_000_000;

            // A finished tape skips alignment, and tickLoop then ends without playing.
            if (!tape.isFinished()) {
                currentElementId.set(tape.getTickElementId());
                long tickDuration = tape.getTickDuration();
                // Adjustments may move the first tick earlier by at most the tick duration minus
                // 28 ms.
                tickDuration = subtractLatency(tickDuration);
                adjustTiming(tickDuration);
                // Ticks whose prepare time is already within 18 ms of now are skipped, so a late
                // start joins the beat instead of firing overdue ticks back to back.
                advanceTicks();
            }

            timeKeeper.setComparableNanoTime(nextTime);
            playPending = false;
            // The tape already stands on the first tick to play, so the first prepare pass must
            // not advance it.
            skipNextTick = true;
        }

        /**
         * Synchronously plays ticks. This method is intended to use in a separate thread.
         */
        public final void tickLoop() {

            do {
            if (!tape.isFinished()) {
                // Spins without sleeping; the only pause is the timed wait in playNextTick.
                while (running) {
                    if (timeKeeper.isGreatOrEqualThanComparableNanoTime()) {
                        synchronized (lock) {
                            // Checked again under the lock because play or stop may have reset
                            // nextTime or the tape between the two checks.
                            if (timeKeeper.isGreatOrEqualThanComparableNanoTime()) {
                                // Checked before each pass. When the prepare pass finds the tape
                                // ended, the loop stops at the next slot without playing.
                                if (tape.isFinished()) {
                                    running = false;
                                    break;
                                }
                                playNextTick();
                            }
                        }
                    }
                }
            }
            } while (!finishLoop());
        }

        /**
         * Ends the loop unless play has set it running again.
         *
         * @return {@code true} if the loop ends.
         */
        private boolean finishLoop() {
            synchronized (lock) {
                if (running && !tape.isFinished()) {
                    return false;
                }
                looping = false;
                // Sent on every exit, whether the player was cancelled or the tape ended. The handler
                // runs onStopped on its own thread.
                callbackHandler.sendEmptyMessage(EventHandler.MSG_ON_STOP);
                return true;
            }
        }

        /**
         * Plays the prepared sound or prepares the next tick.
         */
        public final void playNextTick() {
            // Each tick takes two passes: prepare 14 ms ahead, then play on time. playPending
            // tells which pass is due.
            if (playPending) {
                soundProvider.play();
                soundProvider.afterSoundActions__CalledOnlyByPlayer();

                // The tape is advanced only in the prepare pass, so this is the duration of the
                // tick just played.
                long tickDuration = tape.getTickDuration();
                // The 14 ms between prepare and play is taken off. Example: for a 500 ms tick
                // played at T, the next prepare is at T + 486 ms.
                long interval = tickDuration - 14_000_000;
                nextTime += interval;
                adjustTiming(subtractLatency(tickDuration));

                timeKeeper.setComparableNanoTime(nextTime);
                playPending = false;

                // Sleeps only when at least 51 ms would remain, leaving 33 ms of spinning before
                // the next prepare. Example: a 500 ms tick waits 453 ms; ticks under 98 ms never
                // wait.
                long waitDuration = interval - 33_000_000;
                if (waitDuration >= 51_000_000) {
                    try {
                        // Releases the lock while waiting. The notify in play or stop ends the
                        // wait early.
                        TimeUnit.NANOSECONDS.timedWait(lock, waitDuration);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the overridden interrupt has already
                        // cleared running.
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                if (!skipNextTick) {
                    tape.nextTick();
                } else {
                    skipNextTick = false;
                }
                if (!tape.isFinished()) {

                    accented = tape.isTickAccented();
                    fake = tape.isTickFake();

                    currentElementId.set(tape.getTickElementId());

                    if (accented) {
                        // Fake ticks get volume 0, so they keep their time slot but stay silent.
                        soundProvider.prepareBell(mute, fake ? 0 : volume);
                    } else {
                        soundProvider.prepareTick(mute, fake ? 0 : volume);
                    }

                    updateMarker();
                }
                nextTime += 14_000_000;
                timeKeeper.setComparableNanoTime(nextTime);
                playPending = true;
            }
        }

        /**
         * Moves forward until playing time stays less than the time of next tick.
         */
        public final void advanceTicks() {
            // Compared against now + 18 ms: a tick whose prepare time is closer than that is
            // dropped.
            while ((nextTime <= timeKeeper.getNanoTime() + 18_000_000) && !tape.isFinished()) {
                nextTime += tape.getTickDuration();
                tape.nextTick();
                // Mark messages for skipped ticks are sent only when markerChanged is set.
                if (markerChanged) {
                    updateMarker();
                    currentElementId.set(tape.getTickElementId());
                }
            }
        }

        /**
         * Posts a mark message when the element changed since the last mark, or on every call
         * while markerForced is set. The receiver reads the playing id when it handles the
         * message, not this one.
         */
        public final void updateMarker() {
            if (markerForced || (currentElementId.get() != markedElementId.get())) {
                callbackHandler.sendEmptyMessage(EventHandler.MSG_ON_MARK);
                markedElementId.set(currentElementId.get());
            }
        }

        /**
         * Returns id of playing element or identifier {@link Markable#NO_ELEMENT_ID}
         * if nothing is playing.
         *
         * @return If ticker is spinning this method returns current element id.
         * If ticker doesn't work only {@link Markable#NO_ELEMENT_ID} is valid element id.
         */
        public int getPlayingElementId() {
            return isRunning() ? currentElementId.get() : Markable.NO_ELEMENT_ID;
        }

        /**
         * Shifts the time of next tick by the change of the timing adjustments.
         * The shift is limited; the rest is left for the next calls.
         *
         * @param latency Maximum time shift in nanoseconds.
         */
        public final void adjustTiming(long latency) {
            // Adjustments come from other threads through atomics. Only their change since the
            // last call is applied.
            long nanoTimeAdjustment1 = nanoTimeAdjustment1Holder.get();
            long nanoTimeAdjustment2 = nanoTimeAdjustment2Holder.get();
            long timeShift = 0;
            long timeShift1 = nanoTimeAdjustment1 - lastNanoTime1;
            long timeShift2 = nanoTimeAdjustment2 - lastNanoTime2;

            lastNanoTime1 = nanoTimeAdjustment1;
            lastNanoTime2 = nanoTimeAdjustment2;

            // Positive shifts are capped at latency in total, and the excess is kept out of
            // lastNanoTime so the next call applies it. Example: with latency 72 ms and adjustment
            // 1 up by 200 ms, 72 ms is applied and 128 ms is left.
            timeShift += timeShift1;
            if (timeShift > latency) {
                timeShift -= timeShift1 = timeShift - latency;
            } else {
                timeShift1 = 0;
            }

            // Adjustment 2 gets only what adjustment 1 left of the cap. A negative total is never
            // capped and applies in full.
            timeShift += timeShift2;
            if (timeShift > latency) {
                timeShift -= timeShift2 = timeShift - latency;
            } else {
                timeShift2 = 0;
            }

            // A positive adjustment makes ticks come earlier.
            nextTime -= timeShift;

            lastNanoTime1 -= timeShift1;
            lastNanoTime2 -= timeShift2;
        }

        /**
         * Subtracts latency.
         *
         * @param tickDuration Nanoseconds between ticks.
         * @return <code>tickDuration - latency</code> if <code>tickDuration > latency</code>.
         * 0 otherwise.
         */
        public final long subtractLatency(long tickDuration) {
            // 28 ms is the latency taken off. Example: 500 ms gives 472 ms; anything up to 28 ms
            // gives 0, which allows no shift.
            return Math.max(tickDuration - 28_000_000, 0);
        }
    }

    /**
     * Listens stop play events.
     */
    public interface OnStopListener {

        /**
         * Invokes on stop.
         *
         * @param player The player stopped.
         */
        void onStop(Player player);
    }

    /**
     * Event handler.
     */
    public static class EventHandler extends Handler {

        public interface EventCallback {
            void onStopped();
            void onMark();
        }

        /**
         * Message to stop the player.
         */
        private static final int MSG_ON_STOP = 0;

        /**
         * Message to mark the element.
         */
        private static final int MSG_ON_MARK = 1;

        /**
         * Weak reference to event handler processor.
         */
        public final WeakReference<EventCallback> callbackRef;

        /**
         * Requires a message receiver.
         *
         * @param callback Message receiver.
         */
        public EventHandler(EventCallback callback) {
            // The implicit Handler() constructor binds to the current thread's Looper, so the
            // Player must be built on a thread that has one, and callbacks run there.
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(final Message msg) {
            EventCallback callback = callbackRef.get();
            // Messages that arrive after the callback has been collected are dropped.
            if (callback != null) {
                dispatchMessage(msg, callback);
            }
            super.handleMessage(msg);
        }

        /**
         * Dispatches message.
         *
         * @param msg Message code.
         *            {@link #MSG_ON_STOP} and {@link #MSG_ON_MARK} codes
         *            supposed.
         * @param callback Receiver
         */
        public final void dispatchMessage(final Message msg,
                                          final EventCallback callback) {
            // Unknown codes are ignored.
            switch (msg.what) {

                case EventHandler.MSG_ON_STOP:
                    callback.onStopped();
                    break;

                case EventHandler.MSG_ON_MARK:
                    callback.onMark();
                    break;
            }
        }
    }

    public final EventHandler.EventCallback callback = new EventHandler.EventCallback() {
        @Override
        public void onStopped() {
            // Runs on the handler thread after tickLoop has exited. NO_TIME marks the player as
            // idle.
            soundProvider.stop();
            playStartTime = NO_TIME;
            if (onStopListener != null) {
                onStopListener.onStop(Player.this);
            }
        }

        @Override
        public void onMark() {
            if (markable != null) {
                // The id is read when the message is handled, and it is NO_ELEMENT_ID once the
                // ticker has stopped.
                int elementId = ticker.getPlayingElementId();
                markable.mark(elementId);
            }
        }
    };

    /**
     * Event receive handler.
     */
    public final EventHandler callbackHandler;

    /**
     * Sound provider.
     */
    public final SoundProvider soundProvider;

    /**
     * Time keeper to sync playing.
     */
    public final TimeKeeper timeKeeper;

    /**
     * Ticker.
     */
    public final Ticker ticker;

    /**
     * Marks playing elements.
     */
    public Markable markable;

    /**
     * Music tape, which the player plays.
     */
    public Tape tape;

    /**
     * Changes this attribute in synchronized block.
     */
    public final List<Tape> utilizedTapes;

    /**
     * Sets in {@link #play(Tape, long)}.
     * Start time.
     */
    public long playStartTime;

    /**
     * Current adjustments of ticker timing.
     */
    public final AtomicLong nanoTimeAdjustment1Holder;
    public final AtomicLong nanoTimeAdjustment2Holder;

    /**
     * Last adjustment values frame.
     */
    public long lastNanoTime1;
    public long lastNanoTime2;

    /**
     * Indicates if marker should be forced.
     */
    public boolean markerForced;

    /**
     * Indicates if marker is changed.
     */
    public boolean markerChanged;

    /**
     * Stop listener.
     */
    public OnStopListener onStopListener;

    /**
     * Lock object.
     */
    public final Object lock;

    /**
     * Creates metronome audio player.
     *
     * @param soundProvider Sound provider.
     * @param volume Volume to pass to ticker.
     * @param timeKeeper Nano time keeper.
     */
    public Player(final SoundProvider soundProvider,
                  final float volume,
                  final TimeKeeper timeKeeper) {
        this.soundProvider = soundProvider;
        this.timeKeeper = timeKeeper;
        this.ticker = new Ticker(volume);
        tape = null;
        utilizedTapes = new ArrayList<>();
        playStartTime = NO_TIME;
        nanoTimeAdjustment1Holder = new AtomicLong(0);
        nanoTimeAdjustment2Holder = new AtomicLong(0);
        lastNanoTime1 = 0;
        lastNanoTime2 = 0;
        // callback is a field initializer, so it is already set when the handler is made.
        callbackHandler = new EventHandler(callback);
        markerForced = false;
        markerChanged = false;
        lock = new Object();
    }

    /**
     * Adjusts further marker behavior.
     *
     * @param force Sets marker forcing.
     * @param change Sets marker changing.
     */
    public void adjustMarker(boolean force, boolean change) {

        markerForced = force;
        markerChanged = change;
    }

    /**
     * Provides the first adjustment of ticker timing.
     *
     * @return Current adjust of ticker expressed in nanoseconds.
     */
    public long getNanoTimeAdjustment1() {
        Long nanoTimeAdjustment1 = nanoTimeAdjustment1Holder.get();
        return null != nanoTimeAdjustment1
                ? nanoTimeAdjustment1
                : 0;
    }

    /**
     * Provides the second adjustment of ticker timing.
     *
     * @return Current adjust of ticker expressed in nanoseconds.
     */
    public long getNanoTimeAdjustment2() {
        Long nanoTimeAdjustment2 = nanoTimeAdjustment2Holder.get();
        return null != nanoTimeAdjustment2
                ? nanoTimeAdjustment2
                : 0;
    }

    /**
     * Return tapes previously set.
     *
     * @return Tapes previously set.
     */
    public List<Tape> getUtilizedTapes() {
        return utilizedTapes;
    }

    /**
     * Checks if player is playing.
     *
     * @return {@code true} if player is playing.
     */
    public boolean isPlaying() {
        return ticker.isRunning();
    }

    /**
     * Puts tape to player and starts it.
     *
     * @param tape Music tape.
     * @param playStartTime Time to start playing. Expressed in nanoseconds
     *                      from the beginning of the era.
     */
    public void play(final Tape tape,
                     final long playStartTime) {
        // When not running, the fields are set under the lock and a new loop is queued unless the
        // old one is still looping.
        if (!ticker.isRunning()) {
            synchronized (lock) {
                this.tape = tape;
                this.playStartTime = playStartTime;
                ticker.start();
            }
        } else {
            synchronized (lock) {
                // The replaced tape is kept in utilizedTapes until skipUtilizedTapes clears it.
                utilizedTapes.add(this.tape);
                this.tape = tape;
                this.playStartTime = playStartTime;
                ticker.restart();
                // Wakes the loop from its timed wait so the new tape's timing applies at once.
                lock.notify();
            }
        }
    }

    /**
     * Skips utilized tapes.
     */
    public void skipUtilizedTapes() {
        utilizedTapes.clear();
    }

    /**
     * Stops playing.
     */
    public void stop() {
        if (ticker.isRunning()) {
            synchronized (lock) {
                utilizedTapes.add(tape);
                ticker.cancel();
                // Wakes a waiting loop so it exits now instead of after the wait.
                lock.notify();
            }
        }
    }

    /**
     * Sets the first timing adjustment, limited by {@link #NANO_TIME_ADJUSTMENT_1_LIMIT}.
     *
     * @param nanoTime Time adjust expressed in nanoseconds.
     */
    public void setNanoTimeAdjustment1(long nanoTime) {

        // Clamped to plus or minus 200 ms. Example: 300 ms is stored as 200 ms. The ticker applies
        // it on its next reset or played tick.
        nanoTime = nanoTime > NANO_TIME_ADJUSTMENT_1_LIMIT
                ? NANO_TIME_ADJUSTMENT_1_LIMIT
                : nanoTime;
        nanoTime = nanoTime < -NANO_TIME_ADJUSTMENT_1_LIMIT
                ? -NANO_TIME_ADJUSTMENT_1_LIMIT
                : nanoTime;

        nanoTimeAdjustment1Holder.set(nanoTime);
    }

    /**
     * Sets the second timing adjustment, limited by {@link #NANO_TIME_ADJUSTMENT_2_LIMIT}.
     *
     * @param nanoTime Time adjust expressed in nanoseconds.
     */
    public void setNanoTimeAdjustment2(long nanoTime) {

        // Same as adjustment 1, but clamped to plus or minus 250 ms.
        nanoTime = nanoTime > NANO_TIME_ADJUSTMENT_2_LIMIT
                ? NANO_TIME_ADJUSTMENT_2_LIMIT
                : nanoTime;
        nanoTime = nanoTime < -NANO_TIME_ADJUSTMENT_2_LIMIT
                ? -NANO_TIME_ADJUSTMENT_2_LIMIT
                : nanoTime;

        nanoTimeAdjustment2Holder.set(nanoTime);
    }

    @Override
    public void setMarkable(final Markable markable) {
        this.markable = markable;
    }

    /**
     * Sets stop listener.
     *
     * @param onStopListener Stop listener.
     */
    public void setOnStopListener(final OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }
}

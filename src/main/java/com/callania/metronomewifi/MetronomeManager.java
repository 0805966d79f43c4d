/*
 * Acts as the metronome Callback: tick, bell and quiet-bell calls go straight to the DJ, while
 * start and stop requests are handed to a timer thread. startMetronoming and stopMetronoming store
 * the instruction under the lock and then raise the volatile pending flag. For a start, they also
 * store its parameters and the time of the request. Every 25 ms, processInstruction clears the
 * flag, takes the instruction and a copy of the parameters under the same lock, and carries it out
 * on the DJ. Only the latest instruction stored between two timer runs is carried out, and nothing
 * is carried out until start has been called.
 */
package com.callania.metronomewifi;

import com.callania.metronomewifi.assets.GraphicAssets;
import com.callania.metronomewifi.metronome.Callback;
import com.callania.metronomewifi.metronome.mechanics.BeforeMetronomeSoundListener;
import com.callania.metronomewifi.play.Markable;
import com.callania.metronomewifi.time.TimeKeeper;
import com.evnoza.arnold.framework.gl.model.Model3D;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MetronomeManager
        implements Callback
    {
    public final DJ rhythmController;
    public final GraphicAssets assets;
    public final MetronomeDescription description;
    public final TimeKeeper timeKeeper;

    /**
     * Both timer fields are null while no timer runs; startTimer and cancelTimer test them for
     * null to decide what to do.
     */
    public Timer timer;
    public TimerTask timerTask;

    /**
     * Guarded by lock. processInstruction resets it to NONE after reading it, so each instruction
     * is carried out once.
     */
    public Instruction instruction;
    /**
     * Callers write pendingParams under lock. activeParams is written only by processInstruction
     * on the timer thread, so the DJ call can read it without holding the lock.
     */
    public final StartParams pendingParams;
    public final StartParams activeParams;
    /**
     * One marker instance is passed to every playMetronome call; starting again only swaps its
     * listener.
     */
    public final SoundMarker soundMarker;

    /**
     * Volatile so the timer thread sees a flag raised on another thread without taking the lock on
     * every 25 ms run.
     */
    public volatile boolean pending;
    public final Lock lock;


    public MetronomeManager(DJ rhythmController, GraphicAssets assets, MetronomeDescription description,
            TimeKeeper timeKeeper)
        {
        this.rhythmController = rhythmController;
        this.assets = assets;
        this.description = description;
        this.timeKeeper = timeKeeper;
        soundMarker = new SoundMarker();
        instruction = Instruction.NONE;
        pendingParams = new StartParams();
        activeParams = new StartParams();
        pending = false;
        lock = new ReentrantLock();
        }

    public void start()
        {
        startTimer();
        }

    public void dispose()
        {
        cancelTimer();
        }

    @Override
    public Model3D getGeometry()
        {
        return assets.metronomeGeometryModel;
        }

    @Override
    public MetronomeDescription getMetronomeDescription()
        {
        return description;
        }

    @Override
    public void startMetronoming(long startId, long interval, int accents, int beats,
            BeforeMetronomeSoundListener listener)
        {
        lock.lock();
        try
            {
            instruction = Instruction.START_METRONOME;
            // The first argument is stored as startTime. The current nano time is stored alongside
            // it so processInstruction can subtract the time the request spent waiting for the
            // timer thread.
            pendingParams.set(startId, interval, accents, beats, listener, timeKeeper.getNanoTime());
            }
        finally
            {
            lock.unlock();
            }
        // Raised only after the lock is released, so by the time the timer thread sees the flag,
        // the instruction and parameters are already stored.
        pending = true;
        }

    @Override
    public void stopMetronoming()
        {
        lock.lock();
        try
            {
            // pendingParams is left as it was; processInstruction still copies it, but the STOP
            // branch does not read it.
            instruction = Instruction.STOP_METRONOME;
            }
        finally
            {
            lock.unlock();
            }
        pending = true;
        }

    @Override
    public void bell(boolean accented)
        {
        rhythmController.bell(accented);
        }

    @Override
    public void tick(boolean accented)
        {
        rhythmController.tick(accented);
        }

    @Override
    public void quietPureBell(boolean accented)
        {
        rhythmController.quietPureBell(accented);
        }

    public final void startTimer()
        {
        // A second call while the timer exists does nothing, so start can be called more than
        // once.
        if (timer == null)
            {
            timer = new Timer();
            timerTask = new TimerTask()
                {
                @Override
                public void run()
                    {
                    processInstruction();
                    }
                };
            // With no initial delay and a 25 ms period, a stored instruction is picked up on the
            // next run, usually within about 25 ms.
            final long delay = 0;
            final long period = 25;
            timer.schedule(timerTask, delay, period);
            }
        }

    public final void cancelTimer()
        {
        if (timerTask != null)
            {
            timerTask.cancel();
            // Both fields are nulled so a later startTimer builds a fresh Timer; a cancelled
            // java.util.Timer cannot schedule new tasks.
            timerTask = null;
            }
        if (timer != null)
            {
            timer.cancel();
            timer = null;
            }
        }

    // Runs on the timer thread and applies the last requested instruction.
    public final void processInstruction()
        {
        // Most runs end here, because the flag is only raised by a start or stop request.
        if (!pending)
            return;
        pending = false;

        Instruction instruction = Instruction.NONE;
        lock.lock();
        try
            {
            instruction = this.instruction;
            // Copying while the lock is held keeps the parameters consistent with the instruction,
            // even if a new request arrives at the same moment.
            activeParams.copyFrom(pendingParams);
            this.instruction = Instruction.NONE;
            }
        finally
            {
            lock.unlock();
            }

        switch (instruction)
            {
            case START_METRONOME:
                soundMarker.setListener(activeParams.listener);
                // The time the request waited is taken off the start time. For example, a request
                // stamped at 1,000,000,000 ns and handled at 1,020,000,000 ns gives a correction
                // of 20,000,000, so the DJ receives a start time 20 ms earlier than the one passed
                // in.
                long correction = timeKeeper.getNanoTime() - activeParams.timestamp;
                rhythmController.playMetronome(activeParams.startTime - correction, activeParams.interval,
                        activeParams.accents, activeParams.beats, soundMarker);
                break;

            case STOP_METRONOME:
                // There is no break here; execution falls into the NONE case, whose break ends the
                // switch.
                rhythmController.stopMetronome();

            case NONE:
                break;
            }
        }

    public enum Instruction
        {
        START_METRONOME, STOP_METRONOME, NONE
        }

    /**
     * A plain holder for one start request, with mutable fields; set and copyFrom overwrite all
     * six fields together.
     */
    public static class StartParams
        {
        public long startTime;
        public long interval;
        public int accents;
        public int beats;
        public BeforeMetronomeSoundListener listener;
        public long timestamp;

        public StartParams()
            {
            startTime = 0;
            interval = 0;
            accents = 0;
            beats = 0;
            listener = null;
            timestamp = 0;
            }

        public void set(long startTime, long interval, int accents, int beats,
                final BeforeMetronomeSoundListener listener, long timestamp)
            {
            this.startTime = startTime;
            this.interval = interval;
            this.accents = accents;
            this.beats = beats;
            this.listener = listener;
            this.timestamp = timestamp;
            }

        public void copyFrom(StartParams source)
            {
            this.startTime = source.startTime;
            this.interval = source.interval;
            this.accents = source.accents;
            this.beats = source.beats;
            this.listener = source.listener;
            this.timestamp = source.timestamp;
            }
        }

    /**
     * Passed to the DJ as the Markable; on each mark it calls the current listener. The listener
     * starts as a no-op, so mark always has one to call.
     */
    public static class SoundMarker
            implements Markable
        {
        public final Object lock;
        public BeforeMetronomeSoundListener listener;

        public SoundMarker()
            {
            lock = new Object();
            listener = new BeforeMetronomeSoundListener()
                {
                @Override
                public void beforeMetronomeSound()
                    {
                    // Do nothing.
                    }
                };
            }

        public void setListener(final BeforeMetronomeSoundListener listener)
            {
            synchronized (lock)
                {
                // Null and unchanged listeners are ignored, so the field is never null.
                if (listener != null && this.listener != listener)
                    {
                    this.listener = listener;
                    }
                }
            }

        @Override
        public void mark(int sourceId)
            {
            // mark and setListener share this lock, so a listener swap waits until any callback
            // already running has finished.
            synchronized (lock)
                {
                listener.beforeMetronomeSound();
                }
            }
        }
    }

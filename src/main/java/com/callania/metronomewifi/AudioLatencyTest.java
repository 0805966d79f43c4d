/*
 * Measures audio output latency. It schedules the standard TEST tape to start at a known future
 * time, then compares the times at which a SoundLog recorded loud events against where ticks were
 * predicted. startTest fixes the start time, and computeLatency must be called afterwards with the
 * recorded log. Ticks are predicted at a fixed spacing, and any shortfall from the expected count
 * is treated as ticks missed at the start. The per-tick latencies are averaged after a third is
 * trimmed from each end of the sorted list.
 */
package com.callania.metronomewifi;

import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.play.Tape;
import com.callania.metronomewifi.time.TimeKeeper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioLatencyTest
{
    public interface TapePlayer
    {
        void startAt(Tape tape, long startTimeNanos);
        void stop();
    }

    public static class DataRetrievalException extends Exception
    {
        public DataRetrievalException(String msg)
        {
            super(msg);
        }
        private static final long serialVersionUID = 5287230289545589714L;
    }

    public AudioLatencyTest(TapePlayer player,
                            TimeKeeper timeKeeper,
                            ILogger logger)
    {
        this.player = player;
        this.timeKeeper = timeKeeper;
        this.logger = logger;
        tape = StdTape.tapeFor(StdTape.Name.TEST);
        startTimeNanos = -1L;
    }

    /**
     * This relies on startTest having run: startTimeNanos stays -1 until then, and every
     * prediction is built from it.
     */
    public long computeLatency(SoundLog soundLog) throws DataRetrievalException
    {
        long result;
        final List<SoundLog.SoundEvent> events = soundLog.events;
        for (SoundLog.SoundEvent event : events)
        {
            logger.log("AudioLatencyTest: "
                    + event.type
                    + " time: "
                    + event.timeNanos
                    + ", volume: "
                    + event.volume
            );
        }
        int loudTickCount = countLoudTicks(events);
        int allLoudTickCount = getTickCount();
        // Example: 16 expected and 13 heard gives 3, so prediction begins three intervals after
        // the start. If more than 16 loud events are logged, the count goes negative and the first
        // prediction moves before the start.
        int skipCount = allLoudTickCount - loudTickCount;
        logger.log(
                "AudioLatencyTest: loud ticks count = "
                        + loudTickCount
        );
        logger.log(
                "AudioLatencyTest: all loud ticks count = "
                        + allLoudTickCount
        );
        logger.log(
                "AudioLatencyTest: skipped loud ticks count = "
                        + skipCount
        );
        // Fewer than five loud events is treated as a failed measurement rather than returning a
        // guess.
        if (5 <= loudTickCount)
        {
            result = collectLatencies(events, startTimeNanos, skipCount);
        }
        else
        {
            throw new DataRetrievalException("Loud ticks count is less than 5");
        }
        return result;
    }

    public void stopTest()
    {
        player.stop();
    }

    public void startTest()
    {
        startPlayback();
    }

    /**
     * The expected number of loud ticks, compared with the count heard to infer how many were
     * missed.
     */
    public int getTickCount()
    {
        return 16;
    }

    private int countLoudTicks(List<SoundLog.SoundEvent> events)
    {
        int result = 0;
        for (SoundLog.SoundEvent event : events)
        {
            // An event counts as a tick only when it is not SILENCE and its volume is above zero;
            // collectLatencies uses the same test, so both methods agree on which events are
            // ticks.
            if ((event.type != SoundLog.SoundEvent.SoundType.SILENCE) && (0 < event.volume))
            {
                result++;
            }
        }
        return result;
    }

    private long collectLatencies(List<SoundLog.SoundEvent> events,
                                  long startTimeNanos,
                                  int skippedTickCount)
    {
        long result;
        // 500000032 ns is the interval between ticks
        long predictedEventTimeNanos = startTimeNanos +
                skippedTickCount * 500000032L;
        List<Long> latencies = new ArrayList<>();
        for (SoundLog.SoundEvent event : events)
        {
            if ((event.type != SoundLog.SoundEvent.SoundType.SILENCE) && (0 < event.volume))
            {
                long latency = event.timeNanos - predictedEventTimeNanos;
                latencies.add(latency);
                logger.log(
                        "AudioLatencyTest: single latency = "
                                + latency
                );
                // The prediction advances only on loud events, so quiet or silent events between
                // ticks do not shift the alignment.
                predictedEventTimeNanos += 500000032L;
            }
        }
        result = averageTrimmed(latencies);
        return result;
    }

    private long averageTrimmed(List<Long> values)
    {
        long result;
        // The list is sorted in place, and the trimmed mean keeps only the middle values. Example:
        // 13 values give begin 4 and end 9, so 5 values are averaged.
        Collections.sort(values);
        int begin = values.size() / 3;
        int end = values.size() - begin;
        long sum = 0L;
        for (int i = begin; i < end; i++)
        {
            sum += values.get(i);
        }
        int count = end - begin;
        if (0 != count)
        {
            result = sum / count;
        }
        else
        {
            // This branch runs only for an empty list, where sum is 0; computeLatency always
            // passes at least five values.
            result = sum;
        }
        return result;
    }

    private final TapePlayer player;
    private final TimeKeeper timeKeeper;
    private final Tape tape;
    private final ILogger logger;
    private long startTimeNanos;

    private void startPlayback()
    {
        // The tape is started first, and then the player gets an absolute start time a fixed
        // 666555444 ns after the current TimeKeeper time. computeLatency predicts every tick from
        // that same start time.
        tape.start(-1);
        startTimeNanos = timeKeeper.getNanoTime() + 666555444L;
        player.startAt(tape, startTimeNanos);
        logger.log("AudioLatencyTest: start at " + startTimeNanos);
    }
}

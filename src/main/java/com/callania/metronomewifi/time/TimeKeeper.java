package com.callania.metronomewifi.time;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The application clock: system nano time plus an offset that network synchronization shifts, so
 * that every device of a group reads the same time. All players and the network code share one
 * instance.
 */
public class TimeKeeper
{
    /**
     * Added to System.nanoTime(). Changed only by addNanoTime.
     */
    public final AtomicLong offset = new AtomicLong(0);

    /**
     * The time a player waits for. Players spin on isGreatOrEqualThanComparableNanoTime, and only
     * one of them plays at a time.
     */
    public volatile long comparableNanoTime = Long.MAX_VALUE;

    public TimeKeeper()
    {
    }

    /**
     * @return the application time in nanoseconds.
     */
    public long getNanoTime()
    {
        return System.nanoTime() + offset.get();
    }

    /**
     * Shifts the application time.
     *
     * @param delta nanoseconds to add; negative values move the time back.
     */
    public void addNanoTime(long delta)
    {
        offset.addAndGet(delta);
    }

    public void setComparableNanoTime(long nanoTime)
    {
        comparableNanoTime = nanoTime;
    }

    /**
     * @return {@code true} once the application time has reached the comparable time.
     */
    public boolean isGreatOrEqualThanComparableNanoTime()
    {
        return getNanoTime() >= comparableNanoTime;
    }
}

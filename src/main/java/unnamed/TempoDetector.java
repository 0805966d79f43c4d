package unnamed;

import com.callania.metronomewifi.time.TimeKeeper;
import com.evnoza.arnold.framework.utils.LongHolder;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Анализ стабильности темпа. Ведется запись времени нажатий и
 * проверяется близость их интервалов друг другу.
 */
public class TempoDetector
{
    /**
     * Веса ударов в паттерне.
     */
    public static final int[] BEAT_WEIGHTS =
            { 2, 2, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2 };

    /**
     * Провайдер текущего времени.
     */
    public final TimeKeeper timeKeeper;

    /**
     * Коллекция временных меток нажатий.
     */
    public final List<LongHolder> tapTimes;

    /**
     * Копия временных меток нажатий, используемая при расчетах
     * вне блокировки {@link #lock}.
     */
    public final List<LongHolder> samples;

    /**
     * Интервалы с учетом их веса.
     */
    public final List<LongHolder> intervals;

    /**
     * Пул объектов-обертки {@link LongHolder}.
     */
    public final Pool<LongHolder> holderPool;

    /**
     * Используется в {@link #recordTimestamp()}, {@link #isTempoStable()}
     * и {@link #reset()}.
     */
    public final Lock lock;

    /**
     * Starts with no taps recorded, so isTempoStable returns false until a full set of
     * BEAT_WEIGHTS.length taps exists.
     */
    public TempoDetector(final TimeKeeper timeKeeper)
    {
        this.timeKeeper = timeKeeper;
        this.tapTimes = new ArrayList<>();
        this.samples = new ArrayList<>();
        this.intervals = new ArrayList<>();
        this.holderPool = createPool();
        this.lock = new ReentrantLock();
    }

    /**
     * Запись времени нажатия. Хранится не более
     * {@code BEAT_WEIGHTS.length} последних меток.
     */
    public void recordTimestamp()
    {
        // The time is read before taking the lock, so waiting on the lock does not shift the
        // recorded tap time.
        long tapTime = timeKeeper.getNanoTime();
        lock.lock();
        try
        {
            addValue(tapTimes, tapTime);
            // Drops the oldest taps from the front, keeping the newest BEAT_WEIGHTS.length in time
            // order.
            while (tapTimes.size() > BEAT_WEIGHTS.length)
            {
                removeAt(tapTimes, 0);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns every holder to the pool and empties the list; the holders must not be read
     * afterwards.
     */
    public final void releaseAll(List<LongHolder> holders)
    {
        for (LongHolder holder : holders)
        {
            holderPool.free(holder);
        }
        holders.clear();
    }

    /**
     * Возвращает {@code false}, если паттерн нестабилен.
     *
     * @return признак стабильности паттерна
     */
    public synchronized boolean isTempoStable()
    {
        // Synchronized because samples and intervals are shared scratch lists that a concurrent
        // call would overwrite.
        lock.lock();
        try
        {
            // The holder pool is shared with recordTimestamp, so holders are taken and freed
            // under the lock; the calculation below runs outside it, so taps are not held up.
            releaseAll(samples);
            copyInto(tapTimes, samples);
        }
        finally
        {
            lock.unlock();
        }
        if (samples.size() != BEAT_WEIGHTS.length)
        {
            return false;
        }

        lock.lock();
        try
        {
            releaseAll(intervals);
            for (int i = 1; i < samples.size(); i++)
            {
                long dt = samples.get(i).value - samples.get(i - 1).value;
                addValue(intervals, dt);
            }
        }
        finally
        {
            lock.unlock();
        }
        for (int i = 0; i < intervals.size(); i++)
        {
            // Dividing by the weight turns a two-beat gap into a per-beat gap; for example, 500 ms
            // with weight 2 becomes 250 ms.
            intervals.get(i).value /= BEAT_WEIGHTS[i];
        }
        long dtAverage = averageOf(intervals);
        for (int i = 0; i < intervals.size(); i++)
        {
            float dtWeightedDeviation =
                    Math.abs((intervals.get(i).value - dtAverage) /
                            (float) dtAverage);
            // Each interval must stay within 20% of the average; with an average of 250 ms, values
            // from 200 to 300 ms pass.
            if (dtWeightedDeviation > 0.2f)
            {
                return false;
            }
        }
        return true;
    }

    public void reset()
    {
        lock.lock();
        try
        {
            releaseAll(tapTimes);
        }
        finally
        {
            lock.unlock();
        }
    }

    public final Pool<LongHolder> createPool()
    {
        Pool.PoolObjectFactory<LongHolder> factory =
                new Pool.PoolObjectFactory<LongHolder>()
                {
                    @Override
                    public LongHolder createObject()
                    {
                        return new LongHolder(0L);
                    }
                };
        return new Pool<>(factory, 32);
    }

    /**
     * Integer average that truncates toward zero; an empty list gives 0.
     */
    public final long averageOf(List<LongHolder> values)
    {
        int size = values.size();
        long average = 0L;
        for (int i = 0; i < size; i++)
        {
            average += values.get(i).value;
        }
        if (size != 0)
        {
            average /= size;
        }
        return average;
    }

    public final void addValue(List<LongHolder> holders, long value)
    {
        LongHolder holder = holderPool.newObject();
        holder.value = value;
        holders.add(holder);
    }

    public final void removeAt(List<LongHolder> holders, int index)
    {
        LongHolder holder = holders.remove(index);
        if (holder != null)
        {
            holderPool.free(holder);
        }
    }

    public final void copyInto(List<LongHolder> source, List<LongHolder> copies)
    {
        for (LongHolder sourceHolder : source)
        {
            LongHolder holder = holderPool.newObject();
            holder.value = sourceHolder.value;
            copies.add(holder);
        }
    }
}

package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.DataKeeper;
import com.evnoza.arnold.framework.utils.LongHolder;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Derives a tempo from the time between screen taps, clamped to [minBpm, maxBpm].
 */
public class TapTempoCalculator {

    //======================
    // FIELDS
    //======================

    /** Точность. */
    public final int precision;

    /** Минимальный допустимый темп. */
    public final float minValidBpm;

    /** Минимальный темп. */
    public final float minBpm;

    /** Максимальный темп. */
    public final float maxBpm;

    /** Темп. */
    public float bpm;

    /** Времена нажатий. */
    public final List<LongHolder> tapTimes;

    /** Пул для времен нажатий. */
    public final Pool<LongHolder> pool;

    //======================
    // CONSTRUCTORS
    //======================

    //--------- PUBLIC --------//

    /**
     * Конструктор.
     *
     * @param activityContext контекст активити.
     * @param initialBpm исходный бит на минуту.
     * @param minBpm минимальный бит на минуту.
     * @param maxBpm максимальный бит на минуту.
     * @param precision точность.
     */
    public TapTempoCalculator(
            final Context activityContext, final float initialBpm,
            final float minBpm, final float maxBpm, final int precision) {
        this.bpm = initialBpm;
        this.minBpm = minBpm;
        this.maxBpm = maxBpm;
        this.precision = precision;
        // Минимально допустимый BPM с учетом точности.
        this.minValidBpm = (this.precision * 40.0f / 8.0f);
        tapTimes = new ArrayList<>();
        // The pool is kept in the app's DataKeeper, so every instance shares one pool.
        pool = obtainPool(activityContext);
    }

    //======================
    // GETTERS
    //======================

    /**
     * Расчет бит в минуту по данному интервалу и количеству бит.
     *
     * @param nanos интервал в нс.
     * @param beats количество бит.
     * @return бит в минуту, округленный с учетом точности.
     */
    public final float computeBpm(final long nanos, final int beats) {
        // A zero interval or zero beats returns Float.MAX_VALUE instead of dividing by zero.
        if (nanos == 0f) {
            return Float.MAX_VALUE;
        }
        if (beats == 0) {
            return Float.MAX_VALUE;
        }
        // 6E10 — количество наносекунд в минуте.
        final float bpm1 = beats * 6E10f / nanos * 8.0f / precision;
        // Приведение к BPM с шагом precision / 8.
        return (float) Math.round(bpm1) * precision / 8.0f;
    }

    //======================
    // SETTERS
    //======================

    /**
     * Установка BPM (с валидацией).
     *
     * @param bpm значение.
     */
    public final void setBpm(final float bpm) {
        // Clamps the value to [minBpm, maxBpm].
        if (bpm < minBpm) {
            this.bpm = minBpm;
        }
        else if (bpm > maxBpm) {
            this.bpm = maxBpm;
        }
        else {
            this.bpm = bpm;
        }
    }

    //======================
    // PUBLIC METHODS
    //======================

    /** Сброс счетчика нажатий. */
    public void reset() {
        clearTaps();
    }

    public float getBpm() {
        return bpm;
    }

    /**
     * Вызывается при каждом нажатии на экран.
     */
    public void onTap() {
        // A monotonic clock, so wall-clock changes do not distort intervals.
        final long now = SystemClock.elapsedRealtimeNanos();
        final int tapTimesSizeBefore = tapTimes.size();

        if (tapTimesSizeBefore > 0) {
            // Estimate from the last interval only, compared against the current bpm.
            float fastAssessedBPM = computeBpm(now - tapTimes.get(tapTimesSizeBefore - 1).value, 1);
            float slowAssessedBPM;
            if (isWithinTolerance(fastAssessedBPM)) {
                if (tapTimesSizeBefore > 1) {
                    slowAssessedBPM = computeBpm(now - tapTimes.get(0).value, tapTimesSizeBefore);
                }
                else {
                    slowAssessedBPM = fastAssessedBPM;
                }
            }
            else {
                // An interval far from the current tempo is still adopted, but the tap history
                // restarts from it.
                slowAssessedBPM = fastAssessedBPM;
                clearTaps();
            }
            // Пытаемся назначить скорость.
            if (slowAssessedBPM >= minValidBpm) {
                setBpm(slowAssessedBPM);
            }
            else {
                clearTaps();
            }
        }

        // Удаление устаревших интервалов.
        while (tapTimes.size() >= 16) {
            recycleFirstTap();
        }

        // Добавление в очередь нового интервала.
        addTap(now);
    }

    /**
     * @param bpm значение.
     * @return true в случае, если разница между bpm и текущим значением скрости в пределах допустимого.
     */
    public final boolean isWithinTolerance(float bpm) {
        // Tolerance is 7 BPM at 40 or less and 12 at 120 or more, linear in between. At 80 BPM it
        // is 9.5.
        float tolerance = 7 + 5 * (Math.min(1, Math.max(0, (bpm - 40) / 80)));
        return Math.abs(bpm - this.bpm) <= tolerance;
    }

    /**
     * Добавление в очередь новой даты нажатия.
     *
     * @param nanos новая дата.
     */
    public final void addTap(final long nanos) {
        // The holder comes from the shared pool and must go back through pool.free.
        LongHolder holder = pool.newObject();
        holder.value = nanos;
        tapTimes.add(holder);
    }

    /**
     * Создание нового "пула" для объектов LongHolder.
     *
     * @return пул.
     */
    public final Pool<LongHolder> createPool() {
        Pool.PoolObjectFactory<LongHolder> factory = new Pool.PoolObjectFactory<LongHolder>() {
            @Override
            public LongHolder createObject() {
                return new LongHolder(0L);
            }
        };

        return new Pool<>(factory, 16);
    }

    /**
     * Удаление всех существующих данных о нажатиях.
     */
    public final void clearTaps() {
        // Each holder returns to the pool before the list is cleared. Clearing alone would drop
        // them from the pool.
        for (LongHolder tap: tapTimes){
            pool.free(tap);
        }
        tapTimes.clear();
    }

    /**
     * Добавление устаревшего интервала на удаление.
     */
    public final void recycleFirstTap() {
        // Удаление из коллекции первого.
        LongHolder tap = tapTimes.remove(0);
        // Добавление первого нажатия на удаление.
        if (tap != null) {
            pool.free(tap);
        }
    }

    /**
     * @param context контекст приложения.
     * @return получение объекта пула.
     */
    public final Pool<LongHolder> obtainPool(final Context context) {
        final App app = App.getInstance(context);
        final DataKeeper dataKeeper = app.getDataKeeper();

        Pool<LongHolder> result;
        final String key = "tap_times_pool";
        // The first instance creates and stores the pool, and later instances reuse it. The
        // unchecked cast assumes only a Pool<LongHolder> is stored under this key.
        if (dataKeeper.contains(key)) {
            result = (Pool<LongHolder>) dataKeeper.get(key);
        }
        else {
            result = createPool();
            dataKeeper.put(key, result);
        }
        return result;
    }
}

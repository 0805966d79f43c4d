package com.callania.metronomewifi.metronome.mechanics;

/**
 * Измерительный прибор скорости изменения физического значения.
 */
public class Speedometer
{
    /**
     * Предыдущее значение.
     */
    public float prevValue = 0f;
    /**
     * Последнее значение.
     */
    public float lastValue = 0f;
    /**
     * Время, прошедшее с момента появления последнего значения.
     */
    public float elapsed = 0f;

    /**
     * Обновляет показания прибора.
     *
     * @param value   физическое значение,
     *                скорость изменения которого нам интересна.
     * @param elapsed интервал времени, прошедший с предыдущего замера.
     */
    public void addMeasurement(final float value, final float elapsed)
    {
        // A changed value starts a new interval. A repeated value keeps the older base for up to
        // 0.035 s, after which speed falls to zero. Example: 0, then 0.1 after 0.016 s gives 6.25.
        // The same 0.1 again gives 0.1 / 0.032 = 3.125, and a third repeat gives 0.
        if (Math.abs(value - this.lastValue) > 0.00001f)
        {
            prevValue = lastValue;
            lastValue = value;
            this.elapsed = elapsed;
        }
        else
        {
            this.elapsed += elapsed;
            if (this.elapsed <= 0.035f)
            {
                lastValue = value;
            }
            else
            {
                prevValue = lastValue;
                lastValue = value;
                this.elapsed = elapsed;
            }
        }
    }

    /**
     * Обнуляет показания прибора.
     */
    public void reset()
    {
        prevValue = 0f;
        lastValue = 0f;
        elapsed = 0f;
    }

    /**
     * @return скорость изменения физического значения.
     */
    public float calcSpeed()
    {
        float result;
        // Intervals shorter than 0.005 s or longer than 1 s are reported as zero speed.
        if (elapsed != 0f && 0.005f <= elapsed && elapsed <= 1f)
        {
            result = (lastValue - prevValue) / elapsed;
        }
        else
        {
            result = 0f;
        }
        return result;
    }

    public float getPeriod()
    {
        return 1f;
    }

    public void setPeriod(float period)
    {

    }
}

package com.callania.metronomewifi.utils;

/**
 * Float helpers.
 */
public class FloatUtils
{
    /**
     * Keeps a value within the bounds.
     *
     * @param value the value.
     * @param min   the lower bound.
     * @param max   the upper bound.
     * @return min if value is below it, max if value is above it, value otherwise.
     */
    public static float strict(float value, float min, float max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        }
        return value;
    }

    /**
     * Compares two values with a tolerance.
     *
     * @return {@code true} if the values differ by no more than epsilon.
     */
    public static boolean equal(float a, float b, float epsilon)
    {
        return Math.abs(a - b) <= epsilon;
    }
}

/*
 * An untyped in-memory key-value store backed by a HashMap; it accepts null values, which contains
 * can tell apart from absent keys, and callers cast what get returns.
 */
package com.callania.metronomewifi;

import java.util.HashMap;
import java.util.Map;

public class DataKeeper
{
    public DataKeeper()
    {
        values = new HashMap<>();
    }

    public boolean contains(String key)
    {
        return values.containsKey(key);
    }

    public Object get(String key)
    {
        return values.get(key);
    }

    public void put(String key, Object value)
    {
        values.put(key, value);
    }

    private final Map<String, Object> values;
}

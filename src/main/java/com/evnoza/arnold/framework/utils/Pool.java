/*
 * Recycles objects: newObject pops the most recently freed item or asks the factory for a new one,
 * and free keeps returned items up to capacity. Items come back in whatever state they were freed,
 * so callers must reset them.
 */
package com.evnoza.arnold.framework.utils;

import java.util.ArrayList;
import java.util.List;

public class Pool<T> {

    public interface PoolObjectFactory<T> {
        public T createObject();
    }

    public final List<T> items;
    public final PoolObjectFactory<T> factory;
    public final int capacity;

    public Pool(PoolObjectFactory<T> factory, int capacity) {
        items = new ArrayList<T>(capacity);
        this.factory = factory;
        this.capacity = capacity;
    }

    public void free(T item) {
        // Once capacity items are held, further freed items are dropped.
        if (items.size() < capacity) {
            items.add(item);
        }
    }

    public T newObject() {
        T item = null;

        if (items.size() > 0) {
            item = items.remove(items.size() - 1);
        } else {
            item = factory.createObject();
        }

        return item;
    }
}

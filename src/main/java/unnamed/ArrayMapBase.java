/*
 * Supplies Set and Collection views over index-addressed key/value storage that a subclass
 * provides through the abstract hooks. Every view and iterator reads through getAt with a kind
 * selector, finds entries with indexOfKey or indexOfValue, and deletes with removeAt, so all of
 * them work on the live storage. Views are created on first request and then reused. Iterators and
 * bulk removals adjust their own indexes after each removeAt, which relies on later entries moving
 * down one index to fill the gap.
 */
package unnamed;

import android.support.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class ArrayMapBase<K, V> {

    /**
     * Kind selector for getAt: 0 asks for the key at an index, 1 for the value.
     */
    private static final int MODE_TO_OBJECT_KEY  = 0;
    private static final int MODE_TO_OBJECT_VALUE = 1;

    /**
     * Serves as both the iterator and the one Map.Entry it hands out: next() returns this same
     * object, so a kept entry reports whatever index the iterator points at later. hasCurrent
     * blocks the entry methods until next() runs, and again after remove().
     */
    public final class EntryIterator implements Iterator<Map.Entry<K, V>>, Map.Entry<K, V> {

        public int index;
        public int lastIndex;
        public boolean hasCurrent = false;

        /**
         * lastIndex is taken from the size at creation, and starting index at -1 lets the first
         * next() land on 0. For three entries lastIndex is 2, and next() yields 0, 1 and 2 before
         * hasNext turns false.
         */
        EntryIterator() {
            lastIndex = size2() - 1;
            index = -1;
        }

        // Implement the Map.Entry interface

        @Override
        public K getKey() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return (K) getAt(index, MODE_TO_OBJECT_KEY);
        }

        @Override
        public V getValue() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return (V) getAt(index, MODE_TO_OBJECT_VALUE);
        }

        @Override
        public V setValue(V object) {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return setValueAt(index, object);
        }

        @Override
        public boolean equals(Object o) {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;

            return ObjectEquality.equal(e.getKey(), getAt(index, MODE_TO_OBJECT_KEY))
                    && ObjectEquality.equal(e.getValue(), getAt(index, MODE_TO_OBJECT_VALUE));
        }

        @Override
        public int hashCode() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            Object key = getAt(index, MODE_TO_OBJECT_KEY);
            Object value = getAt(index, MODE_TO_OBJECT_VALUE);
            // Key hash XOR value hash with null as 0, the same per-entry term that
            // EntrySetView.hashCode sums.
            return (key == null ? 0 : key.hashCode())
                    ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public String toString() {
            return getKey() + "=" + getValue();
        }

        // Implement the Iterator<Entry> interface:

        @Override
        public boolean hasNext() {
            return index < lastIndex;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            ++index;
            hasCurrent = true;
            return this;
        }

        @Override
        public void remove() {
            if (!hasCurrent) {
                throw new IllegalStateException();
            }
            // The following entry now occupies this index, so stepping index back makes the next
            // next() land on it, and lastIndex shrinks by the removed entry. Clearing hasCurrent
            // makes a second remove() without a next() throw.
            removeAt(index);
            --index;
            --lastIndex;
            hasCurrent = false;
        }

    }

    /**
     * Supports reads, clear and addAll, while add, every remove method and both toArray methods
     * throw UnsupportedOperationException.
     */
    public final class EntrySetView implements Set<Map.Entry<K, V>> {

        public boolean rejectEntry(Map.Entry<K, V> entry) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(Map.Entry<K, V> object) {
            // Always throws, because rejectEntry throws UnsupportedOperationException.
            return rejectEntry(object);
        }

        @Override
        public boolean addAll(Collection<? extends Map.Entry<K, V>> collection) {
            // Reports a change only when the size grew, so replacing the values of existing keys
            // returns false.
            int oldSize = size2();
            for (Map.Entry<? extends K, ? extends V> entry : collection) {
                put(entry.getKey(), entry.getValue());
            }
            return oldSize != size2();
        }

        @Override
        public void clear() {
            clear2();
        }

        @Override
        public boolean contains(Object object) {
            if (!(object instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
            // A negative index means the key is absent; otherwise the stored value must also
            // match.
            int index = indexOfKey(entry.getKey());
            if (index < 0) {
                return false;
            }
            Object otherValue = getAt(index, MODE_TO_OBJECT_VALUE);
            return ObjectEquality.equal(otherValue, entry.getValue());
        }

        @Override
        public boolean containsAll(
                Collection<?> collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object object) {
            return setEquals(this, object);
        }

        @Override
        public int hashCode() {
            int result = 0;
            // Summing the per-entry terms makes the result independent of index order, and an
            // empty map gives 0.
            for (int i = size2() - 1; i >= 0; i--) {
                Object key = getAt(i, MODE_TO_OBJECT_KEY);
                Object value = getAt(i, MODE_TO_OBJECT_VALUE);
                result += (key == null ? 0 : key.hashCode()) ^
                        (value == null ? 0 : value.hashCode());
            }
            return result;
        }

        @Override
        public boolean isEmpty() {
            return size2() == 0;
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        @Override
        public boolean remove(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(
                Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(
                Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return size2();
        }

        @Override
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Walks keys or values in index order, depending on kind. end is taken from the size at
     * creation and shrinks only through this iterator's own remove().
     */
    public final class ArrayIterator<T> implements Iterator<T> {

        public final int kind;
        public boolean canRemove = false;
        public int cursor;
        public int end;

        public ArrayIterator(int kind) {
            this.kind = kind;
            end = size2();
        }

        @Override
        public boolean hasNext() {
            return cursor < end;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T result = (T) getAt(cursor, kind);
            cursor++;
            canRemove = true;
            return result;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // cursor is already past the returned element, so it steps back to that element's
            // index before removal, and the shifted successor comes next. After returning index 2,
            // cursor is 3; remove() sets it to 2 and end drops by one.
            cursor--;
            end--;
            canRemove = false;
            removeAt(cursor);
        }

    }

    /**
     * Single-key lookups use indexOfKey and removeAt, bulk operations go through the Map from
     * getMap, and adding throws.
     */
    public final class KeySetView implements Set<K> {

        @Override
        public boolean add(K object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            clear2();
        }

        @Override
        public boolean contains(Object object) {
            return indexOfKey(object) >= 0;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return ArrayMapBase.containsAllKeys(getMap(), collection);
        }

        @Override
        public boolean equals(Object object) {
            return setEquals(this, object);
        }

        @Override
        public int hashCode() {
            // Sum of key hashes with null as 0, independent of order.
            int result = 0;
            for (int i = size2() - 1; i >= 0; i--) {
                Object key = getAt(i, MODE_TO_OBJECT_KEY);
                result += (key == null ? 0 : key.hashCode());
            }
            return result;
        }

        @Override
        public boolean isEmpty() {
            return size2() == 0;
        }

        @Override
        public Iterator<K> iterator() {
            return new ArrayIterator<K>(MODE_TO_OBJECT_KEY);
        }

        @Override
        public boolean remove(Object object) {
            int index = indexOfKey(object);
            if (index >= 0) {
                removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            return ArrayMapBase.removeAllKeys(getMap(), collection);
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return ArrayMapBase.retainAllKeys(getMap(), collection);
        }

        @Override
        public int size() {
            return size2();
        }

        @Override
        public Object[] toArray() {
            return toObjectArray(MODE_TO_OBJECT_KEY);
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return toTypedArray(array, MODE_TO_OBJECT_KEY);
        }

    }

    /**
     * Lookups use indexOfValue, so remove(Object) deletes the one entry at the reported index, key
     * included; adding throws.
     */
    public final class ValuesView implements Collection<V> {

        @Override
        public boolean add(V object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends V> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            clear2();
        }

        @Override
        public boolean contains(Object object) {
            return indexOfValue(object) >= 0;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return size2() == 0;
        }

        @Override
        public Iterator<V> iterator() {
            return new ArrayIterator<V>(MODE_TO_OBJECT_VALUE);
        }

        @Override
        public boolean remove(Object object) {
            int index = indexOfValue(object);
            if (index >= 0) {
                removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            boolean result = false;
            // A removal pulls the next entry into slot i, so i and size both step back. With
            // values [a, b, c] and collection {a, b}: a is removed and b moves to 0. b is checked
            // again and removed, then c at 0 is kept.
            for (int i = 0, size = size2(); i < size; i++) {
                Object value = getAt(i, MODE_TO_OBJECT_VALUE);
                if (collection.contains(value)) {
                    removeAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            boolean result = false;
            // Same index bookkeeping as removeAll, with the test inverted.
            for (int i = 0, size = size2(); i < size; i++) {
                Object value = getAt(i, MODE_TO_OBJECT_VALUE);
                if (!collection.contains(value)) {
                    removeAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int size() {
            return size2();
        }

        @Override
        public Object[] toArray() {
            return toObjectArray(MODE_TO_OBJECT_VALUE);
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return toTypedArray(array, MODE_TO_OBJECT_VALUE);
        }

    }

    /**
     * Stops at the first missing key; an empty collection yields true.
     */
    public static <K, V> boolean containsAllKeys(Map<K, V> map,
            Collection<?> keys) {
        for (Object key : keys) {
            if (!map.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public static <K, V> boolean removeAllKeys(Map<K, V> map,
            Collection<?> keys) {
        // Absent keys have no effect; the result is true only when the map's size changed.
        int oldSize = map.size();
        for (Object key : keys) {
            map.remove(key);
        }
        return oldSize != map.size();
    }

    public static <K, V> boolean retainAllKeys(Map<K, V> map,
            Collection<?> keys) {
        int oldSize = map.size();
        // Removing through the iterator lets the walk continue over the shrinking map.
        Iterator<K> it = map.keySet().iterator();
        while (it.hasNext()) {
            if (!keys.contains(it.next())) {
                it.remove();
            }
        }
        return oldSize != map.size();
    }

    /**
     * The same reference is equal and a non-Set is not; otherwise the sizes must match and
     * containsAll must hold. A NullPointerException or ClassCastException from containsAll counts
     * as unequal.
     */
    public static <T> boolean setEquals(Set<T> thisSet, Object other) {
        if (thisSet == other) {
            return true;
        }
        if (other instanceof Set) {
            Set<?> s = (Set<?>) other;
            try {
                return thisSet.size() == s.size() && thisSet.containsAll(s);
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Created by entrySet() on its first call and reused afterwards; the two fields below follow
     * the same pattern.
     */
    @Nullable public ArrayMapBase<K, V>.EntrySetView entrySetView;

    @Nullable public ArrayMapBase<K, V>.KeySetView keySetView;

    @Nullable public ArrayMapBase<K, V>.ValuesView valuesView;

    public Set<Map.Entry<K, V>> entrySet() {
        if (entrySetView == null) {
            entrySetView = new EntrySetView();
        }
        return entrySetView;
    }

    public Set<K> keySet() {
        if (keySetView == null) {
            keySetView = new KeySetView();
        }
        return keySetView;
    }

    public Collection<V> values() {
        if (valuesView == null) {
            valuesView = new ValuesView();
        }
        return valuesView;
    }

    public abstract void put(K key, V value);

    public abstract void clear2();

    /**
     * The index bookkeeping in the iterators and in the ValuesView bulk removals assumes this
     * shifts later entries down by one.
     */
    public abstract void removeAt(int index);

    /**
     * Callers treat any negative result as not found.
     */
    public abstract int indexOfKey(Object key);

    public abstract int indexOfValue(Object value);

    /**
     * kind is 0 for the key and 1 for the value; callers pass indexes from 0 to size2() - 1.
     */
    public abstract Object getAt(int index, int kind);

    public abstract V setValueAt(int index, V value);

    public abstract int size2();

    /**
     * Backs the key view's bulk methods; retainAllKeys also removes through this map's keySet
     * iterator.
     */
    public abstract Map<K, V> getMap();

    /**
     * Follows the Collection.toArray(T[]) contract: a too-small array is replaced by a new one of
     * the same component type and exact size, and a larger one gets null right after the last
     * element. Size 3 with a length-5 array fills 0 to 2, nulls index 3 and leaves index 4
     * untouched.
     */
    public <T> T[] toTypedArray(T[] array, int type) {
        int size = size2();
        if (array.length < size) {
            @SuppressWarnings("unchecked")
            T[] array0 = (T[]) Array.newInstance(
                    array.getClass().getComponentType(), size);
            array = array0;
        }
        for (int i = 0; i < size; i++) {
            @SuppressWarnings("unchecked")
            T t = (T) getAt(i, type);
            array[i] = t;
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    /**
     * Always returns a fresh array of exactly size2() elements, in index order.
     */
    public Object[] toObjectArray(int type) {
        int size = size2();
        Object[] array = new Object[size];
        for (int i = 0; i < size; i++) {
            array[i] = getAt(i, type);
        }
        return array;
    }

}

/*
 * Maps keys to values with two parallel arrays: mHashes holds key hash codes sorted ascending, and
 * mArray interleaves pairs with the key at slot 2i and the value at 2i+1. get, put and remove all
 * locate entries through indexOf or indexOfNull, which binary-search the hashes and then check
 * neighbouring equal hashes for the exact key. Inserts and removals shift the tail of both arrays
 * to keep the order, and growing or shrinking swaps in new arrays. Arrays of capacity 4 and 8 are
 * recycled through two static free lists shared by every instance and guarded by a lock on the
 * ArrayMap class.
 */
package android.support.v4.util;

import java.util.Map;

public class SimpleArrayMap<K, V> {
    private static final int BASE_SIZE = 4;
    private static final int CACHE_SIZE = 10;
    /**
     * Free list of recycled capacity-4 mArray instances; in each one, slot 0 links to the next
     * cached array and slot 1 holds its matching hash array. sTwiceBaseCache below does the same
     * for capacity 8.
     */
    static Object[] sBaseCache;
    static int sBaseCacheSize;
    static Object[] sTwiceBaseCache;
    static int sTwiceBaseCacheSize;
    Object[] mArray;
    int[] mHashes;
    int mSize;

    /**
     * Returns the entry index of key, or the complement of the index where it belongs. The search
     * lands on some entry with this hash, so the code scans forward and then backward through the
     * run of equal hashes; a missing key yields ~end, just past the run, so new keys join the end
     * of their collision group. Example: hashes [3,7,7,9] with an absent hash-7 key gives ~3. An
     * empty map gives -1, which means insert at 0.
     */
    int indexOf(Object key, int hash) {
        int size = this.mSize;
        if (size == 0) {
            return -1;
        }
        int index = ContainerHelpers.binarySearch(this.mHashes, size, hash);
        if (index < 0 || key.equals(this.mArray[index << 1])) {
            return index;
        }
        int end = index + 1;
        while (end < size && this.mHashes[end] == hash) {
            if (key.equals(this.mArray[end << 1])) {
                return end;
            }
            end++;
        }
        int before = index - 1;
        while (before >= 0 && this.mHashes[before] == hash) {
            if (key.equals(this.mArray[before << 1])) {
                return before;
            }
            before--;
        }
        return ~end;
    }

    /**
     * Same search for the null key, which is stored with hash 0 and matched by identity instead of
     * equals.
     */
    int indexOfNull() {
        int size = this.mSize;
        if (size == 0) {
            return -1;
        }
        int index = ContainerHelpers.binarySearch(this.mHashes, size, 0);
        if (index < 0 || this.mArray[index << 1] == null) {
            return index;
        }
        int end = index + 1;
        while (end < size && this.mHashes[end] == 0) {
            if (this.mArray[end << 1] == null) {
                return end;
            }
            end++;
        }
        int before = index - 1;
        while (before >= 0 && this.mHashes[before] == 0) {
            if (this.mArray[before << 1] == null) {
                return before;
            }
            before--;
        }
        return ~end;
    }

    /**
     * Takes a cached pair for capacity 8 or 4 and otherwise allocates fresh arrays. A cached
     * mArray still holds its link and hash array in slots 0 and 1, so those are nulled before use;
     * freeArrays has already cleared the other slots.
     */
    private void allocArrays(int size) {
        if (size == 8) {
            synchronized (ArrayMap.class) {
                if (sTwiceBaseCache != null) {
                    Object[] array = sTwiceBaseCache;
                    this.mArray = array;
                    sTwiceBaseCache = (Object[]) array[0];
                    this.mHashes = (int[]) array[1];
                    array[1] = null;
                    array[0] = null;
                    sTwiceBaseCacheSize--;
                    return;
                }
            }
        } else if (size == BASE_SIZE) {
            synchronized (ArrayMap.class) {
                if (sBaseCache != null) {
                    Object[] array = sBaseCache;
                    this.mArray = array;
                    sBaseCache = (Object[]) array[0];
                    this.mHashes = (int[]) array[1];
                    array[1] = null;
                    array[0] = null;
                    sBaseCacheSize--;
                    return;
                }
            }
        }
        this.mHashes = new int[size];
        this.mArray = new Object[(size << 1)];
    }

    /**
     * Offers arrays of capacity 4 or 8 to their free list while it holds fewer than CACHE_SIZE
     * entries; any other arrays are dropped. Slots 2 through 2*size-1 are nulled so cached arrays
     * keep no entries reachable. Callers must stop using the arrays afterwards, because another
     * map may take them.
     */
    private static void freeArrays(int[] hashes, Object[] array, int size) {
        if (hashes.length == 8) {
            synchronized (ArrayMap.class) {
                if (sTwiceBaseCacheSize < CACHE_SIZE) {
                    array[0] = sTwiceBaseCache;
                    array[1] = hashes;
                    for (int index = (size << 1) - 1; index >= 2; index--) {
                        array[index] = null;
                    }
                    sTwiceBaseCache = array;
                    sTwiceBaseCacheSize++;
                }
            }
        } else if (hashes.length == BASE_SIZE) {
            synchronized (ArrayMap.class) {
                if (sBaseCacheSize < CACHE_SIZE) {
                    array[0] = sBaseCache;
                    array[1] = hashes;
                    for (int index = (size << 1) - 1; index >= 2; index--) {
                        array[index] = null;
                    }
                    sBaseCache = array;
                    sBaseCacheSize++;
                }
            }
        }
    }

    public SimpleArrayMap() {
        this.mHashes = ContainerHelpers.EMPTY_INTS;
        this.mArray = ContainerHelpers.EMPTY_OBJECTS;
        this.mSize = 0;
    }

    public SimpleArrayMap(int capacity) {
        if (capacity == 0) {
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            allocArrays(capacity);
        }
        this.mSize = 0;
    }

    public void clear() {
        if (this.mSize != 0) {
            freeArrays(this.mHashes, this.mArray, this.mSize);
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
            this.mSize = 0;
        }
    }

    public void ensureCapacity(int minimumCapacity) {
        // Only grows the storage. Entries are copied in order so the hashes stay sorted, and the
        // old arrays then go to the cache.
        if (this.mHashes.length < minimumCapacity) {
            int[] oldHashes = this.mHashes;
            Object[] oldArray = this.mArray;
            allocArrays(minimumCapacity);
            if (this.mSize > 0) {
                System.arraycopy(oldHashes, 0, this.mHashes, 0, this.mSize);
                System.arraycopy(oldArray, 0, this.mArray, 0, this.mSize << 1);
            }
            freeArrays(oldHashes, oldArray, this.mSize);
        }
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public int indexOfKey(Object key) {
        return key == null ? indexOfNull() : indexOf(key, key.hashCode());
    }

    /**
     * Scans the odd value slots one by one and halves the slot to get the entry index, so slot 5
     * gives index 2. A null value is matched by identity.
     */
    int indexOfValue(Object value) {
        int end = this.mSize * 2;
        Object[] array = this.mArray;
        int index;
        if (value == null) {
            for (index = 1; index < end; index += 2) {
                if (array[index] == null) {
                    return index >> 1;
                }
            }
        } else {
            for (index = 1; index < end; index += 2) {
                if (value.equals(array[index])) {
                    return index >> 1;
                }
            }
        }
        return -1;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public V get(Object key) {
        int index = indexOfKey(key);
        // A missing key and a key mapped to null both give null.
        return index >= 0 ? (V) this.mArray[(index << 1) + 1] : null;
    }

    public K keyAt(int index) {
        return (K) this.mArray[index << 1];
    }

    public V valueAt(int index) {
        return (V) this.mArray[(index << 1) + 1];
    }

    public V setValueAt(int index, V value) {
        int valueIndex = (index << 1) + 1;
        Object oldValue = this.mArray[valueIndex];
        this.mArray[valueIndex] = value;
        return (V) oldValue;
    }

    public boolean isEmpty() {
        return this.mSize <= 0;
    }

    /**
     * An existing key has its value replaced in place and the old value is returned. Otherwise the
     * key is inserted at the complemented lookup index and the method returns null.
     */
    public V put(K key, V value) {
        int index;
        int hash;
        if (key == null) {
            index = indexOfNull();
            hash = 0;
        } else {
            hash = key.hashCode();
            index = indexOf(key, hash);
        }
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object oldValue = this.mArray[valueIndex];
            this.mArray[valueIndex] = value;
            return (V) oldValue;
        }
        index = ~index;
        // Capacity steps to 4 below 4 entries, to 8 from 4 to 7 entries, then grows by half: 8
        // becomes 12 and 12 becomes 18. Only the first two steps can reuse cached arrays.
        if (this.mSize >= this.mHashes.length) {
            int newSize = BASE_SIZE;
            if (this.mSize >= 8) {
                newSize = this.mSize + (this.mSize >> 1);
            } else if (this.mSize >= BASE_SIZE) {
                newSize = 8;
            }
            int[] oldHashes = this.mHashes;
            Object[] oldArray = this.mArray;
            allocArrays(newSize);
            if (this.mHashes.length > 0) {
                System.arraycopy(oldHashes, 0, this.mHashes, 0, oldHashes.length);
                System.arraycopy(oldArray, 0, this.mArray, 0, oldArray.length);
            }
            freeArrays(oldHashes, oldArray, this.mSize);
        }
        // Opens the insertion slot by moving the tail one pair to the right. An append needs no
        // move.
        if (index < this.mSize) {
            System.arraycopy(this.mHashes, index, this.mHashes, index + 1, this.mSize - index);
            System.arraycopy(this.mArray, index << 1, this.mArray, (index + 1) << 1, (this.mSize - index) << 1);
        }
        this.mHashes[index] = hash;
        this.mArray[index << 1] = key;
        this.mArray[(index << 1) + 1] = value;
        this.mSize++;
        return null;
    }

    public V remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    /**
     * Removing the last entry frees all storage. With capacity 8 or less, or at least a third of
     * it in use, the tail shifts left in place. Otherwise the map moves to smaller arrays:
     * capacity 18 holding 5 entries (5 < 6) drops to 8, and capacity 30 holding 9 entries drops to
     * 13.
     */
    public V removeAt(int index) {
        Object oldValue = this.mArray[(index << 1) + 1];
        if (this.mSize <= 1) {
            freeArrays(this.mHashes, this.mArray, this.mSize);
            this.mHashes = ContainerHelpers.EMPTY_INTS;
            this.mArray = ContainerHelpers.EMPTY_OBJECTS;
            this.mSize = 0;
        } else if (this.mHashes.length <= 8 || this.mSize >= this.mHashes.length / 3) {
            this.mSize--;
            if (index < this.mSize) {
                System.arraycopy(this.mHashes, index + 1, this.mHashes, index, this.mSize - index);
                System.arraycopy(this.mArray, (index + 1) << 1, this.mArray, index << 1, (this.mSize - index) << 1);
            }
            this.mArray[this.mSize << 1] = null;
            this.mArray[(this.mSize << 1) + 1] = null;
        } else {
            // Shrink the storage when it is mostly unused
            int newSize = 8;
            if (this.mSize > 8) {
                newSize = this.mSize + (this.mSize >> 1);
            }
            int[] oldHashes = this.mHashes;
            Object[] oldArray = this.mArray;
            allocArrays(newSize);
            // The count is lowered after allocation but before the copies, so the tail copy covers
            // only the entries after index.
            this.mSize--;
            if (index > 0) {
                System.arraycopy(oldHashes, 0, this.mHashes, 0, index);
                System.arraycopy(oldArray, 0, this.mArray, 0, index << 1);
            }
            if (index < this.mSize) {
                System.arraycopy(oldHashes, index + 1, this.mHashes, index, this.mSize - index);
                System.arraycopy(oldArray, (index + 1) << 1, this.mArray, index << 1, (this.mSize - index) << 1);
            }
        }
        return (V) oldValue;
    }

    public int size() {
        return this.mSize;
    }

    /**
     * Equal to any Map of the same size in which each key here maps to an equal value; a null
     * value also requires the key to be present. A map whose get throws on the key type or on null
     * counts as unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Map) {
            Map map = (Map) obj;
            if (size() != map.size()) {
                return false;
            }
            for (int i = 0; i < this.mSize; i++) {
                try {
                    Object key = keyAt(i);
                    Object value = valueAt(i);
                    Object otherValue = map.get(key);
                    if (value == null) {
                        if (otherValue != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }
                } catch (NullPointerException | ClassCastException ignored) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds key hash XOR value hash for each entry, with null values counting as 0. The result does
     * not depend on entry order and follows the sum-of-entries rule of Map.hashCode.
     */
    @Override
    public int hashCode() {
        int[] hashes = this.mHashes;
        Object[] array = this.mArray;
        int valueHash = 0;
        int result = 0;
        int valueIndex = 1;
        for (int i = 0; i < this.mSize; i++) {
            Object value = array[valueIndex];
            int keyHash = hashes[i];
            if (value != null) {
                valueHash = value.hashCode();
            }
            result += valueHash ^ keyHash;
            valueIndex += 2;
            valueHash = 0;
        }
        return result;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Reserves about 28 characters per entry. A key or value that is the map itself prints as
        // "(this Map)" so printing cannot recurse.
        StringBuilder stringBuilder = new StringBuilder(this.mSize * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.mSize; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            Object key = keyAt(i);
            if (key != this) {
                stringBuilder.append(key);
            } else {
                stringBuilder.append("(this Map)");
            }
            stringBuilder.append('=');
            Object value = valueAt(i);
            if (value != this) {
                stringBuilder.append(value);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}

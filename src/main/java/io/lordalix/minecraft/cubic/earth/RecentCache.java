package io.lordalix.minecraft.cubic.earth;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * A two-generation cache: reads check the young map, fall back to the old one,
 * and an old hit is promoted; the young map fills by {@code putIfAbsent} and the
 * old one is discarded each time the young one reaches capacity. The generation
 * swap is made under a lock by the first writer that sees the young map full.
 */
final class RecentCache<V> {

    private final int size;

    private volatile ConcurrentHashMap<Long, V> young = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<Long, V> old = new ConcurrentHashMap<>();

    RecentCache(int size) {
        this.size = size;
    }

    /** The cached value, or {@code null} if it is not here. */
    @Nullable V get(long key) {
        V v = young.get(key);
        if (v != null) {
            return v;
        }
        v = old.get(key);
        if (v != null) {
            // putIfAbsent keeps any value a writer placed meanwhile. Promotion skips the capacity
            // check, so young can briefly exceed size.
            young.putIfAbsent(key, v);
        }
        return v;
    }

    /** Caches {@code value} unless the key is already in the young generation. */
    void put(long key, V value) {
        // Young is read once, so the identity test under the lock can tell whether another writer
        // already swapped.
        ConcurrentHashMap<Long, V> y = young;
        // ConcurrentHashMap.size() is only an estimate under concurrent writes, so a swap can come
        // a few entries late.
        if (y.size() >= size) {
            synchronized (this) {
                if (young == y) { // first mover flips the generations; the rest see it changed
                    // The previous old generation is dropped here, so roughly 2 × size entries are
                    // held at most.
                    old = y;
                    young = new ConcurrentHashMap<>();
                }
            }
        }
        // This re-reads young rather than y, so after a swap the value lands in the new
        // generation.
        young.putIfAbsent(key, value);
    }
}

/*
 * Caches copies of block-state containers per long key, keeping at most maximum entries in least
 * recently used order. get returns the stored copy only when the caller passes the very same
 * source object as before; otherwise it copies the source with method_39957 and stores it,
 * evicting the least recently used entry when over the limit. hits and copies count the two
 * outcomes for stats.
 */
package io.lordalix.minecraft.cubic.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.class_2680;
import net.minecraft.class_2841;

final class CubeSnapshotCache {
    private record Entry(class_2841<class_2680> source, class_2841<class_2680> copy) {
    }

    private final Long2ObjectLinkedOpenHashMap<Entry> entries = new Long2ObjectLinkedOpenHashMap<>();
    private final int maximum;
    private long hits;
    private long copies;

    CubeSnapshotCache(final int maximum) {
        if (maximum < 1) {
            throw new IllegalArgumentException("Snapshot capacity must be positive");
        }
        this.maximum = maximum;
    }

    class_2841<class_2680> get(final long key, final class_2841<class_2680> source) {
        // Fetching also moves the entry to the most recent end, even when it is then replaced.
        final Entry cached = this.entries.getAndMoveToLast(key);
        // Identity, not equality: a different source object under the same key always causes a new
        // copy.
        if (cached != null && cached.source == source) {
            ++this.hits;
            return cached.copy;
        }
        final class_2841<class_2680> copy = source.method_39957();
        ++this.copies;
        this.entries.putAndMoveToLast(key, new Entry(source, copy));
        if (this.entries.size() > this.maximum) {
            // The first entry is the least recently used; with maximum 1, each new key evicts the
            // previous one.
            this.entries.removeFirst();
        }
        return copy;
    }

    void invalidate(final long key) {
        // Drops the copy so the next get for this key copies again even if the source is the same
        // object.
        this.entries.remove(key);
    }

    void clear() {
        this.entries.clear();
    }

    record Stats(int retained, int maximum, long hits, long copies) {
    }

    Stats stats() {
        return new Stats(this.entries.size(), this.maximum, this.hits, this.copies);
    }
}

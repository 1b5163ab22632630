package io.lordalix.geography.globe;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small bounded least-recently-used map that also shrinks itself under memory pressure.
 *
 * <p>Built on {@link LinkedHashMap}'s access-order mode. Callers synchronize on the map for every
 * access; {@link #trimNow} takes the same monitor.
 */
final class LruMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private int cap;
    // Held strongly here because MemoryPressure keeps its hooks only weakly.
    private final MemoryPressure.Hook pressure = MemoryPressure.keep(this::trimNow);

    LruMap(int initialCapacity) {
        // true selects access order, so get moves an entry to the tail. Reads therefore change the
        // map too and need the same lock as writes.
        super(initialCapacity, 0.75f, true);
    }

    /** Stores a value, then trims to the capacity, evicting the least recently used entries. */
    void putAndTrim(K key, V value, int most) {
        // Remembered so a pressure trim, which is given no capacity, can use the last one.
        cap = most;
        put(key, value);
        trimTo(MemoryPressure.scaled(most)); // fewer than `most` while memory is high
    }

    /** Trims to the remembered capacity, scaled for pressure. Run by {@link MemoryPressure} when
     memory becomes short. */
    synchronized void trimNow() {
        // cap is 0 until the first putAndTrim, so a pressure trim before that does nothing.
        if (cap > 0) trimTo(MemoryPressure.scaled(cap));
    }

    private void trimTo(int kept) {
        for (Iterator<Map.Entry<K, V>> it = entrySet().iterator();
             size() > kept && it.hasNext();) {
            it.next(); it.remove(); // access-ordered, so this is the least recently used
        }
    }
}

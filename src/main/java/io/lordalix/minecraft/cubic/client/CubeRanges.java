package io.lordalix.minecraft.cubic.client;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * The free space of a buffer of fixed capacity, kept as sorted runs of free slots.
 */
final class CubeRanges {

    /** Free runs, sorted by start. */
    private final IntArrayList starts = new IntArrayList();
    /**
     * Parallel to starts: index i is one run. Runs never touch or overlap, as give merges
     * neighbours and take drops emptied runs.
     */
    private final IntArrayList lengths = new IntArrayList();

    /** The size of the buffer they run over. */
    private final int capacity;

    private int used;

    CubeRanges(int capacity) {
        this.capacity = capacity;
        starts.add(0);
        lengths.add(capacity);
    }

    int capacity() {
        return capacity;
    }

    int used() {
        return used;
    }

    /**
     * Takes {@code count} contiguous slots from the first run big enough.
     *
     * @return the offset in slots, or {@code -1} if no run is big enough.
     */
    int take(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("count " + count);
        }
        // First fit: with free runs 0+4 and 10+8, take(6) returns 10 and leaves 16+2.
        for (int i = 0; i < starts.size(); i++) {
            int length = lengths.getInt(i);
            if (length < count) continue;
            int start = starts.getInt(i);
            if (length == count) {
                // An exact fit removes the run, so no run of length zero is kept.
                starts.removeInt(i);
                lengths.removeInt(i);
            } else {
                starts.set(i, start + count);
                lengths.set(i, length - count);
            }
            used += count;
            return start;
        }
        return -1;
    }

    /**
     * Gives {@code count} slots starting at {@code start} back to the pool.
     *
     * <p>Merges with any run that now touches it.
     */
    void give(int start, int count) {
        // The first free run that does not begin before it.
        int at = 0;
        int high = starts.size();
        while (at < high) {
            // The unsigned shift keeps the midpoint right even if at + high overflows an int.
            int middle = (at + high) >>> 1;
            if (starts.getInt(middle) < start) {
                at = middle + 1;
            } else {
                high = middle;
            }
        }
        // Example: with 0+4 and 8+4 free, give(4, 4) touches both and leaves the single run 0+12.
        boolean boundBefore = at > 0 && starts.getInt(at - 1) + lengths.getInt(at - 1) == start;
        boolean boundAfter = at < starts.size() && starts.getInt(at) == start + count;
        // A run that overlaps one already free was given back before.
        if (at > 0 && starts.getInt(at - 1) + lengths.getInt(at - 1) > start
            || at < starts.size() && starts.getInt(at) < start + count) {
            throw new IllegalStateException("Run " + start + "+" + count + " handed back twice");
        }
        if (boundBefore && boundAfter) {
            lengths.set(at - 1, lengths.getInt(at - 1) + count + lengths.getInt(at));
            starts.removeInt(at);
            lengths.removeInt(at);
        } else if (boundBefore) {
            lengths.set(at - 1, lengths.getInt(at - 1) + count);
        } else if (boundAfter) {
            starts.set(at, start);
            lengths.set(at, lengths.getInt(at) + count);
        } else {
            starts.add(at, start);
            lengths.add(at, count);
        }
        used -= count;
    }

    /** The number of free runs. */
    int runs() {
        return starts.size();
    }
}

/*
 * Hands out non-overlapping integer ranges from an arena of capacity units and takes them back.
 * Free space is kept as ranges indexed by start and, in the default mode, also ordered by size
 * then start. allocate takes a fitting free range, records the used front part by its start and
 * keeps the rest free. release checks that the exact object is live, then merges the range with
 * free neighbours. grow extends the top end and merges the new tail with a free range ending
 * there. addFree and removeFree keep both indexes in step.
 */
package io.lordalix.minecraft.cubic.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

// Variable-size ranges over one growable arena. Best fit by default; sizeIndexed=false
// scans the free ranges in address order and takes the first one that fits.
final class FarArenaRanges {
    /**
     * Current end of the arena in units; only grow raises it.
     */
    private int capacity;

    static final class Allocation {
        private final int start;
        private final int size;

        private Allocation(int start, int size) {
            this.start = start;
            this.size = size;
        }

        int start() {
            return start;
        }

        int size() {
            return size;
        }
    }

    private record FreeRange(int start, int size) {}

    private final TreeMap<Integer, FreeRange> freeByStart = new TreeMap<>();
    /**
     * Null in first-fit mode; otherwise ceiling on a probe of the wanted size gives the smallest
     * free range that fits.
     */
    private final TreeSet<FreeRange> freeBySize;
    /**
     * Live allocations keyed by start; Allocation has no equals, so entries match by identity.
     */
    private final Map<Integer, Allocation> live = new HashMap<>();
    /**
     * Sum of live sizes, which lets freeUnits be derived from capacity.
     */
    private int allocated;

    FarArenaRanges(int capacity) {
        this(capacity, true);
    }

    FarArenaRanges(int capacity, boolean sizeIndexed) {
        if (capacity <= 0) throw new IllegalArgumentException("Arena capacity must be positive");
        this.capacity = capacity;
        freeBySize = sizeIndexed
                ? new TreeSet<>((left, right) -> {
                    int bySize = Integer.compare(left.size, right.size);
                    // The start tie-break matters because TreeSet drops elements that compare as
                    // 0, so two free ranges of equal size would otherwise collapse into one.
                    return bySize == 0 ? Integer.compare(left.start, right.start) : bySize;
                })
                : null;
        addFree(0, capacity);
    }

    Allocation allocate(int size) {
        if (size <= 0) throw new IllegalArgumentException("Allocation size must be positive");
        FreeRange fit;
        if (freeBySize == null) {
            fit = null;
            for (FreeRange range : freeByStart.values())
                if (range.size >= size) {
                    fit = range;
                    break;
                }
        } else fit = freeBySize.ceiling(new FreeRange(0, size));
        // Null when no single free range is big enough, even if the total free units would be; the
        // caller must grow first.
        if (fit == null) return null;

        int start = fit.start;
        int available = fit.size;
        removeFree(fit);
        if (available > size) addFree(start + size, available - size);

        Allocation allocation = new Allocation(start, size);
        live.put(start, allocation);
        allocated += size;
        return allocation;
    }

    void release(Allocation allocation) {
        Objects.requireNonNull(allocation, "allocation");
        // Two-argument remove only succeeds for this very object, so a stale or foreign Allocation
        // with a matching start is rejected.
        if (!live.remove(allocation.start, allocation))
            throw new IllegalArgumentException("Allocation does not belong to this arena or was already released");
        allocated -= allocation.size;

        int start = allocation.start;
        int size = allocation.size;

        // Coalesce with an adjacent free range before and after the returned range.
        Map.Entry<Integer, FreeRange> before = freeByStart.lowerEntry(start);
        if (before != null && before.getValue().start + before.getValue().size == start) {
            FreeRange range = before.getValue();
            removeFree(range);
            start = range.start;
            size += range.size;
        }
        // The lower neighbour is removed first, so this lookup from the merged start cannot return
        // it again. Example: free (0,4) and (10,5), releasing (4,6) yields one range (0,15).
        Map.Entry<Integer, FreeRange> after = freeByStart.ceilingEntry(start);
        if (after != null && start + size == after.getValue().start) {
            FreeRange range = after.getValue();
            removeFree(range);
            size += range.size;
        }
        addFree(start, size);
    }

    // Incorporates newly exposed capacity. Existing live ranges never move; the new
    // tail joins an adjacent free range.
    void grow(int capacity) {
        // Equal or smaller capacities are rejected.
        if (capacity <= this.capacity) throw new IllegalArgumentException("An arena only grows");
        int start = this.capacity;
        int size = capacity - this.capacity;
        // Example: capacity 100 with (90,10) free, grow(150) leaves one free range (90,60).
        Map.Entry<Integer, FreeRange> before = freeByStart.lowerEntry(start);
        if (before != null && before.getValue().start + before.getValue().size == start) {
            FreeRange range = before.getValue();
            removeFree(range);
            start = range.start;
            size += range.size;
        }
        addFree(start, size);
        this.capacity = capacity;
    }

    int allocatedUnits() { return allocated; }

    int freeUnits() { return capacity - allocated; }

    int allocationCount() { return live.size(); }

    int freeRangeCount() { return freeByStart.size(); }

    private void addFree(int start, int size) {
        FreeRange range = new FreeRange(start, size);
        freeByStart.put(start, range);
        if (freeBySize != null) freeBySize.add(range);
    }

    private void removeFree(FreeRange range) {
        freeByStart.remove(range.start);
        if (freeBySize != null) freeBySize.remove(range);
    }
}

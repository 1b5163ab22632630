/*
 * Sorts a batch of indices by the distances added for them, ascending, with ties kept in index
 * order, and reuses its arrays from batch to batch. A caller calls clear with enough capacity,
 * adds each distance (optionally with an element id), then calls sort or sortFrom, and reads the
 * result through index and value. Within one epoch, sortFrom repairs the previous batch's order
 * instead of sorting afresh when it can. first is a separate top-k helper.
 */
package io.lordalix.minecraft.cubic.client;

import it.unimi.dsi.fastutil.doubles.DoubleArrays;
import it.unimi.dsi.fastutil.ints.IntComparator;
import it.unimi.dsi.fastutil.ints.IntHeapPriorityQueue;

import java.util.Arrays;

/**
 * Reusable index orderings by distance.
 */
final class FarOrder {

    private double[] distances = new double[0];
    private int[] indices = new int[0];
    private int size;
    private int[] elements = new int[0];
    // The previous order's elements and the epoch it was made in.
    private int[] last = new int[0];
    private int lastSize;
    private int lastEpoch = -1;
    private int[] places = new int[0];
    private int[] marks = new int[0];
    private int mark;
    private int[] kept = new int[0];
    private int[] fresh = new int[0];

    /**
     * Arrays only grow and aren't cleared, and add writes without growing them, so capacity must
     * cover every add that follows.
     */
    void clear(int capacity) {
        if (distances.length < capacity) {
            distances = new double[capacity];
            indices = new int[capacity];
            elements = new int[capacity];
        }
        size = 0;
    }

    void add(double distance) {
        distances[size] = distance;
        indices[size] = size++;
    }

    void add(double distance, int element) {
        elements[size] = element;
        add(distance);
    }

    void sort() {
        DoubleArrays.radixSortIndirect(indices, distances, 0, size, true);
    }

    // Within one epoch, starts from the previous order of the elements and falls back to a
    // full sort when that order needs too many moves.
    void sortFrom(int epoch, int elementCount) {
        // This needs elements set through add(distance, element), each below elementCount. last
        // stores the result as elements so the next call can find them again.
        if (epoch != lastEpoch || !reorder(elementCount)) sort();
        if (last.length < size) last = new int[Math.max(size, last.length * 2)];
        for (int i = 0; i < size; i++) last[i] = elements[indices[i]];
        lastSize = size;
        lastEpoch = epoch;
    }

    // Insertion-sorts the carried-over elements within a move budget, sorts the new ones and
    // merges the two.
    private boolean reorder(int elementCount) {
        if (places.length < elementCount) {
            places = new int[Math.max(elementCount, places.length * 2)];
            marks = new int[places.length];
            mark = 0;
        }
        if (kept.length < size) {
            kept = new int[Math.max(size, kept.length * 2)];
            fresh = new int[kept.length];
        }
        // Bumping mark stands in for clearing marks on every call; when it wraps to 0, the array
        // is cleared once.
        if (++mark == 0) {
            Arrays.fill(marks, 0);
            mark = 1;
        }
        for (int i = 0; i < size; i++) {
            places[elements[i]] = i;
            marks[elements[i]] = mark;
        }
        int keptCount = 0;
        for (int j = 0; j < lastSize; j++) {
            int element = last[j];
            // An element is carried over only if it is in this batch and not yet taken. Setting
            // places to -1 makes a duplicate in last fail this test.
            if (element < elementCount && marks[element] == mark && places[element] >= 0) {
                kept[keptCount++] = places[element]; // new-order positions; dupes fail the places guard
                places[element] = -1;
            }
        }
        // With 1000 entries, the insertion sort may shift 4064 times before it gives up and
        // sortFrom sorts fully instead.
        long moves = 0, budget = 4L * size + 64;
        for (int i = 1; i < keptCount; i++) {
            int at = kept[i], j = i - 1;
            while (j >= 0 && before(at, kept[j])) {
                kept[j + 1] = kept[j];
                j--;
                if (++moves > budget) return false;
            }
            kept[j + 1] = at;
        }
        int freshCount = 0;
        for (int i = 0; i < size; i++) if (places[elements[i]] >= 0) fresh[freshCount++] = i;
        if (freshCount > 1) {
            DoubleArrays.radixSortIndirect(fresh, distances, 0, freshCount, true);
        }
        for (int a = 0, b = 0, i = 0; i < size; i++) {
            // Merges the two sorted runs by the same rule as before, so the result matches a full
            // sort.
            indices[i] = b < freshCount && (a >= keptCount || !before(kept[a], fresh[b]))
                    ? fresh[b++] : kept[a++];
        }
        return true;
    }

    private boolean before(int a, int b) {
        int byValue = Double.compare(distances[a], distances[b]);
        return byValue < 0 || byValue == 0 && a < b;
    }

    int index(int i) {
        return indices[i];
    }

    double value(int i) {
        return distances[i];
    }

    // The indices of the wanted smallest values, ascending, ties by index.
    static int[] first(long[] values, int wanted) {
        int count = values.length;
        int kept = Math.min(wanted, count);
        if (kept <= 0) return new int[0];
        IntComparator byValue = (a, b) ->
                values[a] != values[b] ? Long.compare(values[a], values[b]) : Integer.compare(a, b);
        // The heap is a max-heap of at most wanted indices, whose root is the worst one kept, and
        // a smaller value replaces that root. Dequeuing yields the largest first, so the result
        // fills from the end: values {5, 1, 5, 0} with wanted 2 give [3, 1].
        IntHeapPriorityQueue heap = new IntHeapPriorityQueue(kept, byValue.reversed());
        for (int i = 0; i < count; i++) {
            if (heap.size() < kept) heap.enqueue(i);
            else if (byValue.compare(i, heap.firstInt()) < 0) {
                heap.dequeueInt();
                heap.enqueue(i);
            }
        }
        int[] first = new int[heap.size()];
        for (int i = first.length - 1; i >= 0; i--) first[i] = heap.dequeueInt();
        return first;
    }
}

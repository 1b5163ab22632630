package io.lordalix.minecraft.cubic.client;

import java.util.BitSet;

/** Marks changed texels and hands them out, and clears them, as contiguous ranges. */
final class DirtyTexels {
    private final BitSet dirty = new BitSet();

    void mark(int texel) {
        dirty.set(texel);
    }

    void flush(Upload upload) {
        // Each run of set bits goes out as one range with end exclusive: bits 3, 4, 5 and 9 give
        // (3, 6) and (9, 10).
        for (int first = dirty.nextSetBit(0); first >= 0; ) {
            int end = dirty.nextClearBit(first);
            upload.range(first, end);
            dirty.clear(first, end);
            first = dirty.nextSetBit(end);
        }
    }

    @FunctionalInterface
    interface Upload {
        void range(int start, int end);
    }
}

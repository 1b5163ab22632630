/*
 * Keeps three texture ids: the lightmap id first seen and two it creates itself. advance returns
 * them in turn and allocates the two extra textures on its first call. release frees only the two
 * created ids.
 */
package io.lordalix.minecraft.cubic.client;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

/** Rotates the lightmap texture among the original one and two extra textures. */
final class LightmapRing {
    @Nullable
    private int[] ids;
    private int cursor;

    /**
     * Both 0 and -1 count as no texture.
     */
    private static boolean assigned(int id) {
        return id != 0 && id != -1;
    }

    boolean active() {
        return ids != null;
    }

    int[] snapshot() {
        return ids == null ? new int[0] : ids.clone();
    }

    boolean owns(int id) {
        return ids != null && (ids[0] == id || ids[1] == id || ids[2] == id);
    }

    /**
     * Maps any id in the ring back to the first-seen texture and leaves other ids unchanged.
     */
    int original(int current) {
        return owns(current) ? ids[0] : current;
    }

    int advance(int current, IntSupplier create,
                IntConsumer free) {
        if (ids == null) {
            if (!assigned(current)) throw new IllegalStateException("Missing original lightmap texture");
            int first = -1;
            int second = -1;
            try {
                first = create.getAsInt();
                if (!assigned(first) || first == current) throw new IllegalStateException("Invalid lightmap allocation");
                second = create.getAsInt();
                if (!assigned(second) || second == current || second == first) {
                    throw new IllegalStateException("Invalid lightmap allocation");
                }
                ids = new int[]{current, first, second};
                cursor = 0;
            } catch (RuntimeException failure) {
                // Only textures created in this call are freed, and any error while freeing is
                // attached as suppressed to the first failure.
                if (assigned(first) && first != current) rollback(first, free, failure);
                if (assigned(second) && second != current && second != first) rollback(second, free, failure);
                throw failure;
            }
        } else if (!owns(current)) {
            // After the first call, the id passed in must be one of the three, or the ring is out
            // of step.
            throw new IllegalStateException("Lightmap texture changed outside its owner");
        }
        // From cursor 0 the returns go ids[1], ids[2], ids[0], and so on.
        cursor = (cursor + 1) % ids.length;
        return ids[cursor];
    }

    private static void rollback(int id, IntConsumer free, RuntimeException failure) {
        try {
            free.accept(id);
        } catch (RuntimeException cleanup) {
            failure.addSuppressed(cleanup);
        }
    }

    void release(IntConsumer free) {
        // State is cleared before freeing, so the ring is inactive even if a free throws; every
        // extra id is tried and the first error is thrown.
        var owned = ids;
        ids = null;
        cursor = 0;
        if (owned == null) return;
        RuntimeException failure = null;
        for (var i = 1; i < owned.length; i++) {
            try {
                free.accept(owned[i]);
            } catch (RuntimeException cleanup) {
                if (failure == null) failure = cleanup;
                else failure.addSuppressed(cleanup);
            }
        }
        if (failure != null) throw failure;
    }
}

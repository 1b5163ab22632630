package io.lordalix.minecraft.cubic.far;

import io.lordalix.minecraft.cubic.net.CubePayloads;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Prints of the data each far column was last made from, so a column remade after an edit from the
 * same data as before can be recognized.
 */
final class FarPrints {
    /** Most prints kept in each map. */
    static final int MOST = 1 << 18;

    /**
     * Reads 8 bytes at a time in a fixed byte order, so prints do not depend on the platform.
     */
    private static final VarHandle LONGS = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    /**
     * Last print per column. before holds prints set aside by edited until remadeSame or dropped
     * takes them.
     */
    private final Long2LongOpenHashMap made = new Long2LongOpenHashMap();
    private final Long2LongOpenHashMap before = new Long2LongOpenHashMap();

    synchronized void made(long key, long print) {
        // Past MOST keys the whole map is cleared, so every other column loses its print.
        if (made.size() >= MOST && !made.containsKey(key)) made.clear();
        made.put(key, print);
    }

    /** An edit is about to change this column: set its old print aside to notice it coming back. */
    synchronized void edited(long key) {
        // Only the first edit's print is kept until it is taken, and nothing is set aside once
        // before is full.
        if (made.containsKey(key) && !before.containsKey(key) && before.size() < MOST) before.put(key, made.get(key));
    }

    /** Whether it was just remade from exactly what it was before. */
    synchronized boolean remadeSame(long key) {
        if (!before.containsKey(key)) return false;
        // The set-aside print is taken whether or not it matches.
        long was = before.remove(key);
        return made.containsKey(key) && made.get(key) == was;
    }

    synchronized void dropped(long key) {
        before.remove(key);
    }

    static long of(CubePayloads.FarColumnData column) {
        // A compact column is printed from its packet, salted so it never shares a print with the
        // sectioned form.
        return column.compact() ? of(column.bottom(), List.of(column.packet()), column.drops()) ^ 0x52554E53L
                : of(column.bottom(), column.sections(), column.drops());
    }

    /** Print of a column's bottom, sections and drops. */
    static long of(int bottom, List<byte[]> sections, short[] drops) {
        long h = mix(0x9e3779b97f4a7c15L ^ bottom);
        h = mix(h ^ sections.size());
        for (byte[] section : sections) {
            // Length first, or {A, B} and {AB} print alike.
            h = mix(h ^ section.length);
            int i = 0;
            // Whole 8-byte words first; the tail bytes are then mixed one at a time with their
            // index.
            for (; i + 8 <= section.length; i += 8) h = mix(h ^ (long) LONGS.get(section, i));
            for (; i < section.length; i++) h = mix(h ^ (section[i] & 0xFF) ^ ((long) i << 32));
        }
        h = mix(h ^ drops.length);
        for (short drop : drops) h = mix(h ^ drop);
        return h;
    }

    /**
     * SplitMix64 finalizer, which spreads each input bit over the whole output.
     */
    private static long mix(long x) {
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }
}

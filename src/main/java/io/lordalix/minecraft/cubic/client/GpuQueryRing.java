/*
 * Times GPU passes with a fixed ring of slots, each holding a start and end query pair that is
 * created once and reused. A caller calls begin to claim the next slot round-robin and gets a
 * token, then calls end with that token to record CPU time and counts. In later frames poll turns
 * finished pairs into samples, discarding pairs that are too old or whose timestamps may have
 * wrapped. drain hands the samples out, and close deletes every query. Busy slots, failed pairs,
 * negative results and overflowing samples all add to one dropped counter.
 */
package io.lordalix.minecraft.cubic.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * A ring of GPU timestamp query pairs whose results are read back in later frames.
 */
final class GpuQueryRing implements AutoCloseable {
    /**
     * Backend for the queries; the default methods build a pair from two plain stamps, and an
     * implementation may override them to handle a pair as one unit.
     */
    interface Queries {
        int create();
        void stamp(int handle);
        boolean available(int handle);
        long result(int handle);
        void delete(int handle);

        /** Whether a new pair may start now. */
        default boolean canBegin() { return true; }

        default void begin(int start, int end) {
            stamp(start);
        }

        default void end(int start, int end) {
            stamp(end);
        }

        /** Ends the pair; false when it cannot be recorded. */
        default boolean finish(int start, int end) {
            end(start, end);
            return true;
        }

        default boolean availablePair(int start, int end) {
            return available(start) && available(end);
        }

        /** Time between the two stamps. */
        default long elapsed(int start, int end) {
            return result(end) - result(start);
        }
    }

    /**
     * A token of 0 marks a free slot, and a start of 0 means the slot has no queries yet.
     */
    private static final class Entry {
        int start, end, ranges, faces;
        long token, frame, submitted, cpu;
        boolean ended;
        String pass;
    }

    record Sample(String pass, long frame, int age, long cpuNanos, long gpuNanos, int ranges, int faces) {
    }

    private final Queries queries;
    private final LongSupplier clock;
    private final Entry[] entries;
    private final int maxAge;
    private final int timestampBits;
    private final ArrayList<Sample> ready = new ArrayList<>();
    private int cursor;
    private long sequence;
    private long dropped;
    private boolean closed;

    GpuQueryRing(Queries queries, LongSupplier clock,
                 int capacity, int maxAge, int timestampBits) {
        // Capacity is capped at 0xFF because the slot index plus one must fit in the token's low
        // byte.
        if (capacity < 1 || capacity > 0xFF || maxAge < 1 || timestampBits < 1 || timestampBits > 64) {
            throw new IllegalArgumentException("Invalid query ring limits");
        }
        this.queries = queries;
        this.clock = clock;
        this.maxAge = maxAge;
        this.timestampBits = timestampBits;
        entries = new Entry[capacity];
        for (var i = 0; i < capacity; i++) entries[i] = new Entry();
    }

    /** Returns 0 when nothing is measured, including when the next slot is still busy. */
    long begin(String pass, long frame) {
        if (closed) return 0;
        if (!queries.canBegin()) {
            dropped++;
            return 0;
        }
        var index = cursor;
        // The cursor moves even when the slot is busy, so the next call tries the following slot.
        cursor = (cursor + 1) % entries.length;
        var e = entries[index];
        if (e.token != 0) {
            dropped++;
            return 0;
        }
        // Queries are created only the first time a slot is used, or again after discard has
        // cleared them.
        if (e.start == 0) {
            e.start = queries.create();
            e.end = queries.create();
        }
        // Sequence number in the high bits, slot index plus one in the low byte.
        e.token = ++sequence << Byte.SIZE | index + 1;
        e.frame = frame;
        e.pass = pass;
        e.submitted = clock.getAsLong();
        e.ended = false;
        queries.begin(e.start, e.end);
        return e.token;
    }

    void end(long token, int ranges, int faces) {
        if (closed || token == 0) return;
        var index = (int) (token & 0xFF) - 1;
        if (index < 0 || index >= entries.length) return;
        var e = entries[index];
        // Ignore stale tokens.
        if (e.token != token || e.ended) return;
        if (!queries.finish(e.start, e.end)) {
            discard(e);
            return;
        }
        e.cpu = clock.getAsLong() - e.submitted;
        e.ranges = ranges;
        e.faces = faces;
        e.ended = true;
    }

    void poll(long frame) {
        if (closed) return;
        for (var e : entries) {
            // Pairs begun in the polled frame or later are skipped.
            if (e.token == 0 || frame <= e.frame) continue;
            var age = frame - e.frame;
            // Too old a pair is discarded even if it never ended, which frees its slot.
            if (age > maxAge) {
                discard(e);
                continue;
            }
            // Wait until the pair is ended and both results are available.
            if (!e.ended || !queries.availablePair(e.start, e.end)) continue;
            // Older than the timestamp range: the difference may have wrapped.
            if (timestampBits < Long.SIZE - 1 && clock.getAsLong() - e.submitted >= 1L << timestampBits) {
                discard(e);
                continue;
            }
            var gpu = queries.elapsed(e.start, e.end);
            // Masking to the counter width turns a wrapped difference into the real span: with 32
            // bits, start 0xFFFFFFF0 and end 0x10 give 0x20.
            if (timestampBits < Long.SIZE) gpu &= -1L >>> Long.SIZE - timestampBits;
            if (gpu >= 0) {
                // Samples are capped at eight per slot, and the oldest is dropped first.
                if (ready.size() == entries.length * 8) {
                    ready.remove(0);
                    dropped++;
                }
                ready.add(new Sample(e.pass, e.frame, (int) age, e.cpu, gpu, e.ranges, e.faces));
            } else {
                dropped++;
            }
            // The slot is freed but keeps its queries for reuse.
            e.token = 0;
            e.pass = null;
        }
    }

    /** Deletes an entry's queries and counts it as dropped. */
    private void discard(Entry e) {
        queries.delete(e.start);
        queries.delete(e.end);
        // With start cleared, the next begin on this slot creates fresh queries.
        e.end = 0;
        e.start = 0;
        e.token = 0;
        e.pass = null;
        dropped++;
    }

    List<Sample> drain() {
        var out = List.copyOf(ready);
        ready.clear();
        return out;
    }

    long dropped() {
        return dropped;
    }

    @Override
    public void close() {
        // After close, begin returns 0 and end and poll do nothing.
        if (closed) return;
        for (var e : entries) {
            if (e.start != 0) {
                queries.delete(e.start);
                queries.delete(e.end);
                e.end = e.start = 0;
                e.token = 0;
            }
        }
        ready.clear();
        closed = true;
    }
}

/*
 * Keeps process-wide download totals per label in a concurrent map of three-long arrays, which
 * count adds to under the array's own lock. totals copies every tally under that lock into a
 * name-sorted map. since subtracts such a snapshot from fresh totals to describe only what was
 * fetched in between.
 */
package io.lordalix.geography.globe;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Running totals of every download, by what was fetched. Each tally is files, bytes and
 * nanoseconds spent, so a caller can take a snapshot before some work and report what that work
 * fetched.
 */
public final class Downloads {

    private static final Map<String, long[]> TOTALS = new ConcurrentHashMap<>();

    private Downloads() {}

    /** Counts one finished download of {@code bytes} that took {@code nanos}. */
    public static void count(String what, long bytes, long nanos) {
        // The tally for a label is created zeroed on first use. Locking the array keeps its three
        // counts consistent with one another for totals.
        long[] tally = TOTALS.computeIfAbsent(what, key -> new long[3]);
        synchronized (tally) {
            tally[0]++;
            tally[1] += bytes;
            tally[2] += nanos;
        }
    }

    /** A snapshot of the totals so far: [0] files, [1] bytes, [2] nanoseconds. */
    public static Map<String, long[]> totals() {
        // The copy is sorted by label and holds cloned arrays, so later downloads don't change a
        // snapshot.
        Map<String, long[]> copy = new TreeMap<>();
        TOTALS.forEach((what, tally) -> {
            synchronized (tally) {
                copy.put(what, tally.clone());
            }
        });
        return copy;
    }

    /**
     * What was downloaded since the snapshot {@code before}, for a log line or a chat message,
     * e.g. "Elevation tiles 12 files 1.3 MB, Land cover 2 files 0.4 MB".
     */
    public static String since(Map<String, long[]> before) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, long[]> entry : totals().entrySet()) {
            // A label absent from the snapshot is counted from zero, and a label with no new files
            // is left out. Bytes are shown in decimal megabytes, e.g. 1 300 000 bytes gives 1.3
            // MB.
            long[] then = before.getOrDefault(entry.getKey(), new long[3]);
            long files = entry.getValue()[0] - then[0];
            long bytes = entry.getValue()[1] - then[1];
            if (files <= 0) {
                continue;
            }
            text.append(text.isEmpty() ? "" : ", ").append(String.format(Locale.ROOT, "%s %d files %.1f MB",
                    entry.getKey(), files, bytes / 1e6));
        }
        return text.isEmpty() ? "nothing downloaded" : text.toString();
    }
}

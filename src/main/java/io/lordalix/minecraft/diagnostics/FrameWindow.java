/*
 * Collects frame durations in nanoseconds into a histogram with one bin per whole millisecond,
 * plus running totals and threshold counters, so add does only arithmetic and array increments.
 * take turns the current contents into a Summary and then clears everything, so each Summary
 * covers exactly the frames added since the previous take. Percentiles come from walking the bins
 * rather than from stored samples.
 */
package io.lordalix.minecraft.diagnostics;

/// Exact 1 ms frame-time bins: sampling never allocates or sorts.
public final class FrameWindow {
   private static final int MAX_MS = 2_000;
   private final long[] bins = new long[MAX_MS + 1];
   private long count;
   private long invalid;
   private long maxNs;
   private long over33;
   private long over40;
   private long over50;
   private long over100;
   private double sumMs;

   public void add(long nanos) {
      if (nanos <= 0) {
         ++invalid;
         return;
      }
      // Rounds up to whole milliseconds: 16_000_001 ns gives 16 + 1 = 17, so bin i holds frames in
      // (i-1, i] ms and a percentile read from it is an upper bound.
      var ms = nanos / 1_000_000 + (nanos % 1_000_000 == 0 ? 0 : 1);
      // Frames longer than 2000 ms all land in the last bin; take reports a percentile there as
      // capped.
      ++bins[(int) Math.min(MAX_MS, ms)];
      ++count;
      sumMs += nanos / 1_000_000.0;
      maxNs = Math.max(maxNs, nanos);
      if (nanos > 33_333_333) ++over33;
      if (nanos > 40_000_000) ++over40;
      if (nanos > 50_000_000) ++over50;
      if (nanos > 100_000_000) ++over100;
   }

   public record Summary(
         long frames, long invalid, double meanMs, double averageFps,
         int p95UpperMs, int p99UpperMs, boolean p95Capped, boolean p99Capped,
         double maxMs, long over33, long over40, long over50, long over100) {}

   /// Summarize and reset one complete tumbling window.
   public Summary take() {
      var p95 = quantile(0.95);
      var p99 = quantile(0.99);
      // The fps figure is total frames over total time: 60 frames summing 1000 ms give 60 * 1000 /
      // 1000 = 60.0.
      var summary = new Summary(
            count, invalid, count == 0 ? 0.0 : sumMs / count,
            sumMs == 0.0 ? 0.0 : count * 1_000L / sumMs,
            p95, p99, p95 == MAX_MS, p99 == MAX_MS,
            maxNs / 1_000_000.0, over33, over40, over50, over100);
      java.util.Arrays.fill(bins, 0L);
      count = invalid = maxNs = over33 = over40 = over50 = over100 = 0L;
      sumMs = 0.0;
      return summary;
   }

   private int quantile(double fraction) {
      if (count == 0) return 0;
      // Target rank: for 200 frames at 0.95, ceil(190.0) = 190, and the first bin whose running
      // total reaches 190 is returned.
      var wanted = (long) Math.ceil(count * fraction);
      long seen = 0;
      for (int i = 0; i < bins.length; ++i) {
         seen += bins[i];
         if (seen >= wanted) return i;
      }
      return MAX_MS;
   }
}

/*
 * Keeps, for each failure stage, a count of failures and the class name of the most recent one, in
 * lock-free arrays indexed by enum ordinal so any thread can record. Recording is skipped entirely
 * when diagnostics are off.
 */
package io.lordalix.minecraft.diagnostics;

/// Failure counters for the performance report: a fixed table of atomic
/// counters, left untouched while diagnostics are off.
public final class PerfFailures {
   public enum Stage {
      FAR_MESH, FAR_GENERATION, FAR_SHADER, FAR_UPLOAD, PACKET_DECODE,
      RUN_CONVERSION, DIAGNOSTICS, LIGHTMAP_TEXTURE
   }

   /**
    * Sized from the enum, so adding a Stage needs no other change.
    */
   private static final java.util.concurrent.atomic.AtomicLongArray COUNTS =
         new java.util.concurrent.atomic.AtomicLongArray(Stage.values().length);
   private static final java.util.concurrent.atomic.AtomicReferenceArray<String> TYPES =
         new java.util.concurrent.atomic.AtomicReferenceArray<>(Stage.values().length);

   private PerfFailures() {}

   public static void record(Stage stage, Throwable failure) {
      if (!BuildInfo.diagnostics()) return;
      COUNTS.incrementAndGet(stage.ordinal());
      // Count and type are set separately, so a reader may see a count from one failure and a type
      // from another.
      TYPES.set(stage.ordinal(), safeType(failure));
   }

   public static long count(Stage stage) { return COUNTS.get(stage.ordinal()); }

   public static String type(Stage stage) { return TYPES.get(stage.ordinal()); }

   static String safeType(Throwable failure) {
      var name = failure.getClass().getName();
      // Names longer than 160 characters or with any other character, such as '/', are reported as
      // "Throwable".
      return name.length() <= 160
            && name.matches("[A-Za-z0-9_.$]+") ? name : "Throwable";
   }
}

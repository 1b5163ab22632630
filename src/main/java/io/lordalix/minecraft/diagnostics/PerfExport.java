/*
 * Packs the performance log files from one directory into a timestamped zip in an exports
 * subfolder, with a README entry first and then each log as its own entry. After writing, it
 * deletes older export zips beyond the newest five. It throws NoSuchFileException when there are
 * no logs to pack, creating nothing in that case.
 */
package io.lordalix.minecraft.diagnostics;

import java.nio.charset.StandardCharsets;

/// Bundles the local performance logs into one zip in an exports folder beside
/// them, keeping the newest few, for attaching to a GitHub issue.
public final class PerfExport {
   static final int KEEP = 5;
   /**
    * UTC timestamps with fixed-width fields, so export names sort chronologically as plain
    * strings.
    */
   private static final java.time.format.DateTimeFormatter NAME =
         java.time.format.DateTimeFormatter
               .ofPattern("yyyyMMdd-HHmmss").withZone(java.time.ZoneOffset.UTC);
   private static final String README = """
         Earth Platform performance report

         The latest*.jsonl files are the game's local performance log, newest first: the mod version,
         Java, OS, CPU thread count, GPU and driver, graphics and distance settings, whether a shader
         pack is on (not which one), frame times, memory use and far terrain counts, every few seconds.
         They hold no player or world names, coordinates, server addresses, chat, file paths or error
         text. Attach this zip to an issue at https://github.com/sample-maker/earth-platform/issues
         """;

   private PerfExport() {}

   public static java.nio.file.Path export(
         java.nio.file.Path perfDirectory, java.time.Instant now) throws java.io.IOException {
      java.util.List<java.nio.file.Path> logs;
      try (var paths = java.nio.file.Files.list(perfDirectory)) {
         // Matches latest.jsonl and single-digit rotations only. Name order puts latest.1.jsonl
         // ahead of latest.jsonl, because '1' sorts before 'j'.
         logs = paths.filter(path -> path.getFileName().toString()
                     .matches("latest(\\.[0-9])?\\.jsonl"))
               .sorted(java.util.Comparator.comparing(path -> path.getFileName().toString()))
               .toList();
      } catch (java.nio.file.NoSuchFileException none) {
         // A missing directory is treated like an empty one and reported by the check below.
         logs = java.util.List.of();
      }
      if (logs.isEmpty()) throw new java.nio.file.NoSuchFileException(
            perfDirectory.toString(), null, "no performance log yet");
      var exports = java.nio.file.Files.createDirectories(perfDirectory.resolve("exports"));
      // Two exports in the same second get the same name, so the second replaces the first.
      var zip = exports.resolve("earth-performance-" + NAME.format(now) + ".zip");
      try (var file = java.nio.file.Files.newOutputStream(zip);
            var out = new java.util.zip.ZipOutputStream(file)) {
         out.putNextEntry(new java.util.zip.ZipEntry("README.txt"));
         out.write(README.getBytes(StandardCharsets.UTF_8));
         out.closeEntry();
         for (var log : logs) {
            out.putNextEntry(new java.util.zip.ZipEntry(log.getFileName().toString()));
            out.write(java.nio.file.Files.readAllBytes(log));
            out.closeEntry();
         }
      }
      try (var paths = java.nio.file.Files.list(exports)) {
         // Sorted newest first by name; the first five survive and the rest are deleted, including
         // counting the zip just written: with seven matching zips the two oldest go. Other files
         // in the folder do not match and are left alone.
         var old = paths.filter(path -> path.getFileName().toString()
                     .matches("earth-performance-[0-9-]+\\.zip"))
               .sorted(java.util.Comparator
                     .comparing((java.nio.file.Path path) -> path.getFileName().toString())
                     .reversed())
               .skip(KEEP)
               .toList();
         for (var p : old) java.nio.file.Files.deleteIfExists(p);
      }
      return zip;
   }
}

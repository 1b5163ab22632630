/*
 * Checks PerfExport.export, which packs a folder's current performance logs and a README into a
 * zip stamped with the given instant under that folder's exports subfolder, and returns the zip's
 * path. The tests read the zip back entry by entry and check which log names are picked up. They
 * also check that older export zips are pruned to the newest few while unrelated files stay. A
 * last test checks that a folder without latest.jsonl throws and leaves no exports folder behind.
 */
package io.lordalix.minecraft.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerfExportTest {
   @TempDir Path perf;

   /**
    * Reads each entry in turn: readAllBytes on a ZipInputStream returns only the current entry's
    * data, and the TreeMap orders the entries by name.
    */
   private static Map<String, String> entries(Path zip) throws Exception {
      var out = new TreeMap<String, String>();
      try (var in = new ZipInputStream(Files.newInputStream(zip))) {
         for (ZipEntry e; (e = in.getNextEntry()) != null; )
            out.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      return out;
   }

   @Test
   void exportZipsTheReadmeAndTheLatestLogs() throws Exception {
      Files.writeString(perf.resolve("latest.jsonl"), "{\"new\":1}\n");
      Files.writeString(perf.resolve("latest.1.jsonl"), "{\"old\":1}\n");
      // Neither this numbered name nor other.jsonl ends up in the zip, as the entry set below
      // shows.
      Files.writeString(perf.resolve("latest.12.jsonl"), "no");
      Files.writeString(perf.resolve("other.jsonl"), "no");
      Path zip = PerfExport.export(perf, Instant.parse("2025-03-04T05:06:07Z"));
      // 2025-03-04T05:06:07Z gives the stamp 20250304-050607 in the file name.
      assertEquals(perf.resolve("exports/earth-performance-20250304-050607.zip"), zip);
      var entries = entries(zip);
      assertEquals(java.util.Set.of("README.txt", "latest.jsonl", "latest.1.jsonl"), entries.keySet());
      assertTrue(entries.get("README.txt").startsWith("Earth Platform performance report"));
      assertEquals("{\"new\":1}\n", entries.get("latest.jsonl"));
      assertEquals("{\"old\":1}\n", entries.get("latest.1.jsonl"));
   }

   @Test
   void exportKeepsOnlyTheNewestZips() throws Exception {
      Files.writeString(perf.resolve("latest.jsonl"), "{}\n");
      Path exports = Files.createDirectories(perf.resolve("exports"));
      for (int day = 1; day <= 6; day++)
         Files.writeString(exports.resolve("earth-performance-2024010" + day + "-000000.zip"), "");
      Files.writeString(exports.resolve("notes.zip"), "");
      PerfExport.export(perf, Instant.parse("2025-01-01T00:00:00Z"));
      try (var files = Files.list(exports)) {
         // Five exports remain: the two oldest were deleted as the new one was added, and
         // notes.zip, not named as an export, is left alone. Names are sorted because Files.list
         // gives no set order.
         assertEquals(java.util.List.of(
               "earth-performance-20240103-000000.zip", "earth-performance-20240104-000000.zip",
               "earth-performance-20240105-000000.zip", "earth-performance-20240106-000000.zip",
               "earth-performance-20250101-000000.zip", "notes.zip"),
               files.map(p -> p.getFileName().toString()).sorted().toList());
      }
   }

   @Test
   void exportFailsWithoutALogAndLeavesNothingBehind() throws Exception {
      var now = Instant.parse("2025-01-01T00:00:00Z");
      // A folder that does not exist throws NoSuchFileException.
      assertThrows(NoSuchFileException.class, () -> PerfExport.export(perf.resolve("missing"), now));
      Files.writeString(perf.resolve("other.jsonl"), "{}\n");
      // A folder with logs but no latest.jsonl throws the same.
      assertThrows(NoSuchFileException.class, () -> PerfExport.export(perf, now));
      // Nothing is created before the failure, not even the exports folder.
      assertFalse(Files.exists(perf.resolve("exports")));
   }
}

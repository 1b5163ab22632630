/*
 * Exercises LocalPerfLog, a size-bounded, rotating line log whose writing happens in the
 * background: offer returns before anything is on disk, so the tests poll the files until the
 * writer has caught up. One test traces rotation byte by byte with a two-byte header and a
 * leftover file from an earlier run. The other checks the constructor's limits and which offers
 * are refused and counted as dropped: oversized lines, lines after close and lines after the
 * writer has failed.
 */
package io.lordalix.minecraft.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPerfLogTest {
   @TempDir Path dir;

   /**
    * Treats a missing or unreadable file as empty, so await can poll a file the writer has not
    * created yet.
    */
   private static String read(Path file) {
      try {
         return Files.readString(file);
      } catch (java.io.IOException e) {
         return "";
      }
   }

   /**
    * Polls every 10 ms and fails the test after 10 s (10_000_000_000 ns), instead of hanging when
    * the writer never catches up.
    */
   private static void await(BooleanSupplier done) throws InterruptedException {
      long deadline = System.nanoTime() + 10_000_000_000L;
      while (!done.getAsBoolean()) {
         assertTrue(System.nanoTime() < deadline, "timed out");
         Thread.sleep(10);
      }
   }

   /**
    * Expected file text is the header line, then each record as "record-NN-", ten x's and a
    * newline, 21 bytes, so four records fill 2 + 4 × 21 = 86 bytes.
    */
   private static String records(int from, int to) {
      var out = new StringBuilder("H\n");
      for (int i = from; i <= to; i++) out.append(String.format("record-%02d-xxxxxxxxxx\n", i));
      return out.toString();
   }

   @Test
   void rotationKeepsEachFileWithinTheBoundWithItsHeader() throws Exception {
      // An earlier run left 64 bytes; with the 2-byte header a 21-byte record would make 87, one over.
      Files.writeString(dir.resolve("latest.jsonl"), "o".repeat(63) + "\n");
      // The arguments are the folder, an 86-byte bound, three files kept and the header "H". Each
      // record is 21 bytes with its newline, just within a quarter of 86 (21.5), so every offer is
      // accepted.
      try (var log = new LocalPerfLog(dir, 86, 3, "H")) {
         for (int i = 0; i < 12; i++)
            assertTrue(log.offer(String.format("record-%02d-xxxxxxxxxx", i)));
         // Waits for the last record before closing, so the asserts below read settled files.
         await(() -> read(dir.resolve("latest.jsonl")).contains("record-11"));
      }
      // Header and four records fill each file to exactly 86 bytes; the old file was rotated out.
      assertEquals(records(8, 11), read(dir.resolve("latest.jsonl")));
      assertEquals(records(4, 7), read(dir.resolve("latest.1.jsonl")));
      assertEquals(records(0, 3), read(dir.resolve("latest.2.jsonl")));
      // The old 64-byte file went to .1 at the first write, to .2 when record 4 rotated, and past
      // the three kept files when record 8 did, so no .3 appears.
      assertFalse(Files.exists(dir.resolve("latest.3.jsonl")));

      // Reopened, the full file has no room for the header, so it is rotated before writing.
      try (var log = new LocalPerfLog(dir, 86, 3, "H")) {
         // The 86-byte file has no room even for the 2-byte header, so opening alone rotates it
         // and starts a fresh file holding only "H\n", with no offer made.
         await(() -> read(dir.resolve("latest.jsonl")).equals("H\n"));
      }
      // Every file moved up one place, and records 0–3 were pushed past the three kept files.
      assertEquals(records(8, 11), read(dir.resolve("latest.1.jsonl")));
      assertEquals(records(4, 7), read(dir.resolve("latest.2.jsonl")));
   }

   @Test
   void refusesBadLimitsOversizedLinesAndLinesAfterCloseOrFailure() throws Exception {
      // A bound of 63 bytes is refused while 86 and 100 are accepted; three files pass, but 0 and
      // 9 are refused.
      assertThrows(IllegalArgumentException.class, () -> new LocalPerfLog(dir, 63, 3));
      assertThrows(IllegalArgumentException.class, () -> new LocalPerfLog(dir, 100, 0));
      assertThrows(IllegalArgumentException.class, () -> new LocalPerfLog(dir, 100, 9));
      // 13 characters, but 27 bytes with the newline: over a quarter of 100.
      assertThrows(IllegalArgumentException.class, () -> new LocalPerfLog(dir, 100, 3, "é".repeat(13)));

      var log = new LocalPerfLog(dir, 100, 3);
      // 26 x's plus the newline make 27 bytes, over 25, a quarter of the 100-byte bound, so offer
      // refuses the line and counts it as dropped.
      assertFalse(log.offer("x".repeat(26)));
      log.close();
      assertFalse(log.offer("{}"));
      // Both refusals count: the oversized line and the line offered after close.
      assertEquals(2, log.dropped());

      // A plain file passed as the folder makes the writer fail on its own, so failed() turns true
      // without any offer, and later offers are refused and counted.
      Path notADirectory = Files.writeString(dir.resolve("file"), "");
      try (var broken = new LocalPerfLog(notADirectory, 100, 3)) {
         await(broken::failed);
         assertFalse(broken.offer("{}"));
         assertEquals(1, broken.dropped());
      }
   }
}

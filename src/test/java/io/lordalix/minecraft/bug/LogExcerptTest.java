/*
 * Drives LogExcerpt against a logs/latest.log written into a temporary game folder, and checks
 * trim's line and character limits on plain strings.
 */
package io.lordalix.minecraft.bug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogExcerptTest {

  @TempDir Path game;

  private void writeLog(String text) throws Exception {
    Files.createDirectories(game.resolve("logs"));
    Files.writeString(game.resolve("logs/latest.log"), text);
  }

  @Test
  void tailReturnsTheLastLinesScrubbedWithTheHiddenNames() throws Exception {
    writeLog("[10:00] Setting user: Steve\n[10:01] one\n[10:02] two\n[10:03] Steve left /home/steve/x\n");
    // Only the last two lines come back, without the final newline. The hidden name becomes
    // <hidden> and the home folder becomes <user>.
    assertEquals("[10:02] two\n[10:03] <hidden> left /home/<user>/x", LogExcerpt.tail(game, 2, 1000, "Steve"));
  }

  @Test
  void tailDropsTheLineTheSeekCutAndHasAPlaceholderWithoutALog() throws Exception {
    assertEquals("no log yet", LogExcerpt.tail(null, 5, 100));
    assertEquals("no log yet", LogExcerpt.tail(game, 5, 100));
    // Only the last 2,048 bytes are read, which start inside the long first line.
    writeLog("x".repeat(3000) + "\nline1\nline2\n");
    // The file is 3,013 bytes, so reading the last 2,048 starts at byte 965, in the middle of the
    // x line, which is dropped as partial.
    assertEquals("line1\nline2", LogExcerpt.tail(game, 10, 100));
  }

  @Test
  void trimKeepsLineAndCharacterLimits() {
    assertEquals("no log yet", LogExcerpt.trim(" \n ", 5, 100));
    // A line limit of 0 still keeps the last line.
    assertEquals("b", LogExcerpt.trim("a\nb\n", 0, 100));
    // A single line is cut at 300 characters plus an ellipsis, even when the character limit would
    // allow more.
    assertEquals("x".repeat(300) + "…", LogExcerpt.trim("x".repeat(305), 5, 1000));
    String two = "a".repeat(30) + "\n" + "b".repeat(22);
    // The newline counts: 30 + 1 + 22 fills 53 exactly. One less leaves 21 characters of room, so the
    // line is cut; with 20 or fewer it is dropped.
    assertEquals(two, LogExcerpt.trim(two, 5, 53));
    assertEquals("a".repeat(30) + "\n" + "b".repeat(21) + "…", LogExcerpt.trim(two, 5, 52));
    assertEquals("a".repeat(30), LogExcerpt.trim(two, 5, 51));
    // 50 characters against a limit of 20 leave only 20 of room, so the one line is dropped and
    // the placeholder comes back.
    assertEquals("no log yet", LogExcerpt.trim("x".repeat(50), 5, 20));
  }
}

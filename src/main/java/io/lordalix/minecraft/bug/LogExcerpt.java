package io.lordalix.minecraft.bug;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the end of {@code <gameDir>/logs/latest.log} for a report, scrubbed by {@link ReportText}
 * with the given private strings hidden as well.
 *
 * <p>The player's name and id cannot be recognised by a pattern, so callers hand them in.
 */
public final class LogExcerpt {

  private LogExcerpt() {}

  /**
   * The last {@code maxLines} lines, each cut at 300 characters, within {@code maxChars} in all. A
   * final line that does not fit is cut when more than 20 characters of room are left.
   */
  static String trim(String text, int maxLines, int maxChars) {
    if (text == null || text.isBlank()) {
      return "no log yet";
    }
    String[] lines = text.strip().split("\\R");
    // At least one line is kept, even when maxLines is zero or negative.
    int from = Math.max(0, lines.length - Math.max(1, maxLines));
    StringBuilder out = new StringBuilder();
    for (int i = from; i < lines.length; i++) {
      // A line over 300 characters becomes 300 characters plus "…", 301 in all.
      String line = lines[i].length() > 300 ? lines[i].substring(0, 300) + "…" : lines[i];
      if (out.length() > 0) {
        out.append('\n');
      }
      // The newline just appended counts toward maxChars.
      if (out.length() + line.length() > maxChars) {
        int room = maxChars - out.length();
        // With maxChars 500 and 470 used, room is 30, so 30 characters and "…" are added. With 20
        // or fewer, the line is dropped.
        if (room > 20) {
          out.append(line, 0, room).append('…');
        }
        break;
      }
      out.append(line);
    }
    // strip removes the trailing newline left when the last line was dropped.
    String excerpt = out.toString().strip();
    return excerpt.isEmpty() ? "no log yet" : excerpt;
  }

  /** The last {@code maxLines} lines, at most {@code maxChars}, scrubbed against {@code hide}. */
  public static String tail(Path gameDir, int maxLines, int maxChars, String... hide) {
    if (gameDir == null) {
      return "no log yet";
    }
    Path log = gameDir.resolve("logs").resolve("latest.log");
    if (!Files.isRegularFile(log)) {
      return "no log yet";
    }
    // Only the end of the file is read, since the log can be large.
    int bytes = Math.min(Math.max(maxChars * 4, 2_048), 65_536);
    try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
      long length = file.length();
      long start = Math.max(0, length - bytes);
      // This fits in an int because it is at most bytes.
      byte[] raw = new byte[(int) (length - start)];
      file.seek(start);
      file.readFully(raw);
      // A seek can land inside a multi-byte character. Its bytes decode as replacement characters
      // on the first line, which is dropped below.
      String text = new String(raw, StandardCharsets.UTF_8);
      if (start > 0) {
        // The first line was probably cut by the seek, so it is dropped.
        int newline = text.indexOf('\n');
        text = newline >= 0 ? text.substring(newline + 1) : text;
      }
      // Scrubbing before trimming means a cut cannot split a secret and leave part of it
      // unmatched.
      return trim(ReportText.scrub(text, hide), maxLines, maxChars);
    } catch (IOException e) {
      // A placeholder is returned so the report still gets built.
      return "log could not be read";
    }
  }

}

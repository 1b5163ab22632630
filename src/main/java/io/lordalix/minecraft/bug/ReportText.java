package io.lordalix.minecraft.bug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scrubbing and compacting the facts a report is made of.
 *
 * <p>Private strings, tokens, home directory names and e-mail addresses are replaced before any text
 * is put into a report.
 */
public final class ReportText {

  /** The unambiguous thing that survives a mask, so people can see something was hidden. */
  static final String HIDDEN = "<hidden>";

  /** A Windows profile directory; the account name after it is hidden. */
  private static final Pattern WINDOWS_HOME =
      Pattern.compile(
          "([A-Za-z]:[\\\\/](?:Users|Documents and Settings)[\\\\/])([^\\\\/\\s:*?\"<>|]+)",
          Pattern.CASE_INSENSITIVE);

  /**
   * Group 1 keeps "/home/" or "/Users/", and group 2, the account name, becomes <user>.
   */
  private static final Pattern UNIX_HOME = Pattern.compile("(/(?:Users|home)/)([^/\\s:]+)");

  private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

  /** The value after these launch arguments is a session secret. */
  private static final Pattern TOKEN_ARG =
      Pattern.compile(
          "(?i)(--(?:accessToken|session|xuid|clientId)\\s+)(\\S+)");

  /**
   * Group 1 keeps the key and an opening quote. The value, up to whitespace, a quote, a comma or a
   * semicolon, is hidden: "password=abc;" becomes "password=<hidden>;".
   */
  private static final Pattern TOKEN_ASSIGN =
      Pattern.compile("(?i)((?:access_?token|session_?id|auth_?token|refresh_?token|api_?key|password)\\s*[=:]\\s*\"?)([^\\s\",;]+)");

  /** A JSON web token that wandered into a log all by itself. */
  private static final Pattern JWT = Pattern.compile("eyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}");

  private ReportText() {}

  public static String orUnknown(String value) {
    // Also strips, so " 1.0 " becomes "1.0".
    return value == null || value.isBlank() ? "unknown" : value.strip();
  }

  /**
   * Hides each literal private string, then token shapes, home directory names and e-mail addresses.
   * Safe on any text.
   */
  public static String scrub(String text, String... literals) {
    if (text == null || text.isEmpty()) {
      // Null becomes empty, and empty text is returned as is.
      return text == null ? "" : text;
    }
    String out = text;
    if (literals != null) {
      for (String literal : literals) {
        // Strings shorter than three characters are left alone so they do not mask parts of words.
        if (literal == null || literal.length() < 3) {
          continue;
        }
        // The lookarounds stop a literal from matching inside a longer word: "Ann" is hidden in
        // "Ann joined" but not in "Annual". Matching ignores case.
        Pattern bare =
            Pattern.compile(
                "(?<![A-Za-z0-9_])" + Pattern.quote(literal) + "(?![A-Za-z0-9_])",
                Pattern.CASE_INSENSITIVE);
        out = bare.matcher(out).replaceAll(Matcher.quoteReplacement(HIDDEN));
      }
    }
    // Literal strings are masked first, then tokens, then paths and e-mail, so a key's whole value
    // is hidden before the e-mail pattern can match part of it.
    out = TOKEN_ARG.matcher(out).replaceAll("$1" + Matcher.quoteReplacement(HIDDEN));
    out = TOKEN_ASSIGN.matcher(out).replaceAll("$1" + Matcher.quoteReplacement(HIDDEN));
    out = JWT.matcher(out).replaceAll(Matcher.quoteReplacement(HIDDEN));
    // The replacement is quoted, so a "$" or "\" in a path is not read as a group reference.
    out = WINDOWS_HOME.matcher(out).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + "<user>"));
    out = UNIX_HOME.matcher(out).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + "<user>"));
    out = EMAIL.matcher(out).replaceAll("<email>");
    return out;
  }

  /** One scrubbed line of at most {@code max} characters. */
  public static String oneLine(String text, int max) {
    String flat =
        scrub(text).replace('\r', ' ').replace('\n', ' ').replaceAll(" +", " ").strip();
    // With max 120, a 200-character line becomes its first 120 characters, stripped, plus "…".
    return flat.length() <= max ? flat : flat.substring(0, max).strip() + "…";
  }

  /** A pipe in a value would otherwise start a new table column. */
  static String cell(String value) {
    // Newlines become spaces, so a value stays in one table row.
    return orUnknown(value).replace("|", "\\|").replace("\n", " ");
  }

  public static String side(boolean client) {
    return client ? "client" : "dedicated server";
  }

  public static String loader(String name, String version) {
    String who =
        switch (orUnknown(name)) {
          case "neoforge" -> "NeoForge";
          case "fabric" -> "Fabric Loader";
          // Matching is case-sensitive, and any other name is shown as given, stripped.
          default -> orUnknown(name);
        };
    String ver = orUnknown(version);
    // A missing version shows the name alone: "Fabric Loader", not "Fabric Loader unknown".
    return "unknown".equals(ver) ? who : who + " " + ver;
  }
}

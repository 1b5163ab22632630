package io.lordalix.minecraft.bug;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the prefilled GitHub issue URL for Earth Platform.
 *
 * <p>The title and body are made from {@link Facts}, whose fields are scrubbed by {@link ReportText}
 * when the record is built, so nothing private reaches the URL. Nothing is sent until the issue is
 * submitted on GitHub.
 */
public final class GithubBugLink {

  /** Bug Courier's mod id. Compared as a string, so Bug Courier stays optional. */
  public static final String MOD_ID = "bugcourier";

  /**
   * Used in the tracker name, both issue URLs and the log message, so one change moves all of
   * them.
   */
  public static final String REPO = "sample-maker/earth-platform";
  /**
   * Kept in step with the labels that BugCourierBridge registers.
   */
  public static final String LABELS = "bug,bug-courier";

  public static final String TRACKER_NAME = "GitHub (" + REPO + ")";

  /**
   * Bug Courier fills in the placeholders. assemble builds a URL of the same shape itself.
   */
  public static final String TRACKER_TEMPLATE =
      "https://github.com/"
          + REPO
          + "/issues/new?template=bug-courier.md&title={title}&body={body}&labels={labels}";

  /** Longest link made; the log and then the description are cut to fit under it. */
  public static final int MAX_URL_LENGTH = 7500;

  private GithubBugLink() {}

  /** Everything a report can mean, before any of it is written down. */
  public record Facts(
      String earthVersion,
      String minecraftVersion,
      String loaderName,
      String loaderVersion,
      String side,
      String dimension,
      String coordinates,
      String latitudeLongitude,
      String biome,
      String logExcerpt,
      String summary) {

    /**
     * Every field is normalised here, so no accessor returns null. Blank fields become "unknown"
     * and a blank log becomes "no log yet", a sentinel that body() and url() compare against.
     */
    public Facts {
      earthVersion = ReportText.orUnknown(earthVersion);
      minecraftVersion = ReportText.orUnknown(minecraftVersion);
      loaderName = ReportText.orUnknown(loaderName);
      loaderVersion = ReportText.orUnknown(loaderVersion);
      side = ReportText.orUnknown(side);
      dimension = ReportText.orUnknown(dimension);
      coordinates = ReportText.orUnknown(coordinates);
      latitudeLongitude = ReportText.orUnknown(latitudeLongitude);
      biome = ReportText.orUnknown(biome);
      logExcerpt = logExcerpt == null || logExcerpt.isBlank() ? "no log yet" : ReportText.scrub(logExcerpt).strip();
      summary = summary == null ? "" : ReportText.scrub(summary).strip();
    }

    /**
     * This reruns the compact constructor, so a replacement log is scrubbed and stripped again.
     */
    Facts withLog(String log) {
      return new Facts(earthVersion, minecraftVersion, loaderName, loaderVersion, side, dimension, coordinates, latitudeLongitude, biome, log, summary);
    }

    Facts withSummary(String next) {
      return new Facts(earthVersion, minecraftVersion, loaderName, loaderVersion, side, dimension, coordinates, latitudeLongitude, biome, logExcerpt, next);
    }
  }

  /** The version in brackets, then the summary cut to 80 characters. */
  public static String title(Facts facts) {
    // Whitespace runs, newlines included, collapse to one space. An 85-character summary becomes
    // its first 80 characters, stripped, plus "...".
    String summary = facts.summary().isBlank() ? "Bug report" : facts.summary().replaceAll("\\s+", " ");
    if (summary.length() > 80) {
      summary = summary.substring(0, 80).strip() + "...";
    }
    return "[" + facts.earthVersion() + "] " + summary;
  }

  public static String body(Facts facts) {
    String what =
        facts.summary().isBlank()
            ? "Say what happened, what you expected, and what you did just before it."
            : facts.summary();
    StringBuilder out = new StringBuilder();
    out.append("### What happened\n\n").append(what).append("\n\n");
    out.append("### Environment\n\n| | |\n| --- | --- |\n");
    row(out, "Earth Platform", facts.earthVersion());
    row(out, "Minecraft", facts.minecraftVersion());
    row(out, "Loader", ReportText.loader(facts.loaderName(), facts.loaderVersion()));
    row(out, "Side", facts.side());
    row(out, "Dimension", facts.dimension());
    row(out, "Coordinates", facts.coordinates());
    row(out, "Latitude, longitude", facts.latitudeLongitude());
    row(out, "Biome", facts.biome());
    out.append('\n');
    // The "no log yet" sentinel means there is no log, so the whole section is left out.
    if (!facts.logExcerpt().equals("no log yet")) {
      out.append("### Log (last lines)\n\n")
          .append("```\n")
          .append(fence(facts.logExcerpt()))
          .append("\n```\n\n");
    }
    out.append("Security problems belong on the Security tab, not in a public issue.\n\n");
    out.append("<sub>Prefilled by Earth Platform. Nothing is uploaded until you press Submit.</sub>\n");
    return out.toString();
  }

  /**
   * Fitting order: the full report, then repeatedly halved logs, then halved summaries, then
   * neither.
   */
  public static URI url(Facts facts) {
    Facts fitted = facts;
    URI uri = assemble(title(fitted), body(fitted));
    if (uri.toString().length() <= MAX_URL_LENGTH) {
      return uri;
    }
    String log = fitted.logExcerpt();
    while (!log.isBlank() && !log.equals("no log yet")) {
      // Each pass halves the log, e.g. 1200, 600, 300, 150, 75, 37. Below 40 characters the log is
      // dropped.
      int next = Math.max(0, log.length() / 2);
      log = next < 40 ? "" : log.substring(0, next).strip() + "\n…(log cut to fit the link)";
      fitted = fitted.withLog(log.isBlank() ? "no log yet" : log);
      uri = assemble(title(fitted), body(fitted));
      if (uri.toString().length() <= MAX_URL_LENGTH) {
        return uri;
      }
      // Once the log is dropped there is nothing left to halve.
      if (next < 40) {
        break;
      }
    }
    String summary = fitted.summary();
    // A summary of 80 characters or fewer is never cut here.
    while (uri.toString().length() > MAX_URL_LENGTH && summary.length() > 80) {
      summary = summary.substring(0, summary.length() / 2).strip();
      fitted = fitted.withSummary(summary + "\n\n_(description cut to fit the link)_");
      uri = assemble(title(fitted), body(fitted));
    }
    if (uri.toString().length() <= MAX_URL_LENGTH) {
      return uri;
    }
    // As a last resort there is no summary and no log, so the title becomes "[version] Bug
    // report".
    fitted = fitted.withSummary("").withLog("no log yet");
    return assemble(title(fitted), body(fitted));
  }

  /**
   * Must keep the same shape as TRACKER_TEMPLATE, so both ways of filing open the same form.
   */
  static URI assemble(String title, String body) {
    return URI.create(
        "https://github.com/"
            + REPO
            + "/issues/new?template=bug-courier.md"
            + "&title="
            + encode(title)
            + "&body="
            + encode(body)
            + "&labels="
            + encode(LABELS));
  }

  /** URLEncoder speaks form encoding; a query component wants {@code %20}. */
  static String encode(String text) {
    // For example, "a b" becomes "a+b" and then "a%20b". A literal plus is already encoded as
    // "%2B", so it is unaffected.
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static void row(StringBuilder out, String label, String value) {
    out.append("| ")
        .append(ReportText.cell(label))
        .append(" | ")
        .append(ReportText.cell(value))
        .append(" |\n");
  }

  /** Keeps the log from closing the code fence it is shown in. */
  private static String fence(String text) {
    // Finds the longest run of consecutive backticks.
    int longest = 0;
    int run = 0;
    for (int i = 0; i < text.length(); i++) {
      run = text.charAt(i) == '`' ? run + 1 : 0;
      longest = Math.max(longest, run);
    }
    if (longest < 3) {
      return text;
    }
    // A run of three or more backticks would end the fence, so every backtick becomes a quote.
    List<String> lines = new ArrayList<>();
    // \R matches any line break. A limit of -1 keeps trailing empty lines, and the lines are
    // rejoined with \n.
    for (String line : text.split("\\R", -1)) {
      lines.add(line.replace("`", "'"));
    }
    return String.join("\n", lines);
  }
}

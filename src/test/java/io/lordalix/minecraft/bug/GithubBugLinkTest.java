/*
 * Checks the bug-report link builder end to end. Fixed Facts go in, and the link's query is split
 * and decoded back into title, body and labels. Those are checked for scrubbing, escaping and the
 * length cap. The decoded values are then re-encoded through the same template, so the whole link
 * has the expected shape and not only its parts.
 */
package io.lordalix.minecraft.bug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class GithubBugLinkTest {

  /**
   * Every field but biome, log and summary is fixed, so titles always begin "[1.4.0] " and the
   * loader row reads Fabric Loader 0.16.9.
   */
  private static GithubBugLink.Facts facts(String biome, String log, String summary) {
    return new GithubBugLink.Facts(
        "1.4.0", "1.21.1", "fabric", "0.16.9", "client", "lordalix:cubic", "10 64 -20", "52.5, 13.4", biome, log, summary);
  }

  /**
   * Splits the raw query on '&' and decodes only the values, and a repeated key keeps its last
   * value. URLDecoder turns '+' into a space, which is why the link itself must carry no '+'.
   */
  private static Map<String, String> query(URI uri) {
    Map<String, String> out = new HashMap<>();
    for (String pair : uri.getRawQuery().split("&")) {
      int eq = pair.indexOf('=');
      out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return out;
  }

  @Test
  void urlCarriesScrubbedTitleBodyAndLabelsInTheTemplateShape() {
    URI uri = GithubBugLink.url(
        facts("plains", "[main/ERROR] crash in /home/alice/.minecraft\n", " Trees a+b float   over\nwater, bob@example.com "));
    Map<String, String> q = query(uri);
    // The title collapses the summary's runs of spaces and its newline into single spaces, trims
    // the ends and hides the email.
    assertEquals("[1.4.0] Trees a+b float over water, <email>", q.get("title"));
    String body = q.get("body");
    // The body keeps the summary's own spacing and line break, trimmed only at the ends, yet still
    // hides the email.
    assertTrue(body.startsWith("### What happened\n\nTrees a+b float   over\nwater, <email>\n\n"), body);
    assertTrue(body.contains("| Loader | Fabric Loader 0.16.9 |\n"), body);
    assertTrue(body.contains("```\n[main/ERROR] crash in /home/<user>/.minecraft\n```"), body);
    assertFalse(body.contains("alice") || body.contains("bob@"), body);
    assertEquals(GithubBugLink.LABELS, q.get("labels"));
    // Spaces are %20, never '+', so a literal plus survives; and the link has the template's shape.
    assertFalse(uri.getRawQuery().contains("+"), uri.toString());
    assertEquals(
        GithubBugLink.TRACKER_TEMPLATE
            .replace("{title}", GithubBugLink.encode(q.get("title")))
            .replace("{body}", GithubBugLink.encode(body))
            .replace("{labels}", GithubBugLink.encode(GithubBugLink.LABELS)),
        uri.toString());
  }

  @Test
  void titleAndBodyRules() {
    // A blank log counts as no log at all, and a null summary brings the prompt text instead.
    GithubBugLink.Facts empty = facts(null, "  ", null);
    assertEquals("[1.4.0] Bug report", GithubBugLink.title(empty));
    String body = GithubBugLink.body(empty);
    assertTrue(body.contains("Say what happened"), body);
    assertFalse(body.contains("### Log") || body.contains("```"), body);
    // 85 characters: the first 80, stripped of the space at the cut, then "...".
    String summary = "x".repeat(79) + " yyyyy";
    assertEquals("[1.4.0] " + "x".repeat(79) + "...", GithubBugLink.title(facts(null, null, summary)));
    // A pipe in a value cannot split its table row, nor a log holding a fence close its own.
    body = GithubBugLink.body(facts("Cherry | Grove", "before\n```\nafter ``", null));
    assertTrue(body.contains("| Biome | Cherry \\| Grove |\n"), body);
    assertTrue(body.contains("```\nbefore\n'''\nafter ''\n```\n"), body);
    // split with -1 keeps trailing empty parts, so three parts means exactly the opening and the
    // closing fence remain.
    assertEquals(2, body.split("```", -1).length - 1, body);
  }

  @Test
  void urlFitsUnderMaxByCuttingLogThenDescription() {
    StringBuilder log = new StringBuilder();
    // 400 lines of about 30 characters each give a log far past the cap, while the summary stays
    // short.
    for (int i = 0; i < 400; i++) {
      log.append("[12:00:").append(i).append("] render thread tick\n");
    }
    URI uri = GithubBugLink.url(facts("plains", log.toString(), "Short summary"));
    assertTrue(uri.toString().length() <= GithubBugLink.MAX_URL_LENGTH, "" + uri.toString().length());
    String body = query(uri).get("body");
    assertTrue(body.contains("### Log (last lines)") && body.contains("…(log cut to fit the link)\n```"), body);
    assertTrue(body.startsWith("### What happened\n\nShort summary\n\n"), body);

    // With a huge description the log goes entirely, then the description is halved.
    uri = GithubBugLink.url(facts("plains", log.toString(), "word ".repeat(2000)));
    // The 2,000 words are 10,000 characters, too long even once the log is gone, so the
    // description itself is halved.
    assertTrue(uri.toString().length() <= GithubBugLink.MAX_URL_LENGTH, "" + uri.toString().length());
    Map<String, String> q = query(uri);
    assertFalse(q.get("body").contains("### Log"), q.get("body"));
    assertTrue(q.get("body").contains("word word\n\n_(description cut to fit the link)_\n\n"), q.get("body"));
    // The title still cuts at 80 characters: 16 five-letter words fill 80 exactly, the trailing
    // space is stripped to leave 79, and then "..." follows.
    assertEquals("[1.4.0] " + "word ".repeat(16).strip() + "...", q.get("title"));

    // When even that cannot fit, summary and log are both dropped.
    q = query(GithubBugLink.url(facts("b".repeat(GithubBugLink.MAX_URL_LENGTH), log.toString(), "word ".repeat(40))));
    // A biome as long as the whole cap overflows the table by itself, so the title falls back to
    // Bug report.
    assertEquals("[1.4.0] Bug report", q.get("title"));
    assertFalse(q.get("body").contains("### Log"));
  }
}

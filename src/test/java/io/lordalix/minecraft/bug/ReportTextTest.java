/*
 * Pins down the text rules of the bug report: which personal details scrub turns into markers, and
 * how one-line, table-cell and loader values are formatted.
 */
package io.lordalix.minecraft.bug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReportTextTest {

  @Test
  void scrubHidesHomeFoldersEmailsAndTokens() {
    String text =
        "C:\\Users\\Alice\\AppData c:/users/Bob/x D:\\Documents and Settings\\eve\\y /home/carol/.mc"
            + " /Users/dave/Library mail a.b+c@ex-ample.co.uk --accessToken abc123 --XUID 42"
            + " password=hunter22; api_key: \"k-9\" eyJhbGciOiJI.eyJzdWIiOiIx.SflKxwRJSMeK";
    // Drive letters in either case and both separators are matched, and the email's plus sign,
    // hyphen and multi-part domain are covered. Secrets lose only their value, keeping key,
    // separator and quotes.
    assertEquals(
        "C:\\Users\\<user>\\AppData c:/users/<user>/x D:\\Documents and Settings\\<user>\\y /home/<user>/.mc"
            + " /Users/<user>/Library mail <email> --accessToken <hidden> --XUID <hidden>"
            + " password=<hidden>; api_key: \"<hidden>\" <hidden>",
        ReportText.scrub(text));
  }

  @Test
  void scrubHidesLiteralsAsWholeWordsOnly() {
    // Literals match without regard to case, as whole words, and as plain text: xAyyz would fit
    // x.y+z read as a pattern, yet it stays. The null literal is skipped, and the two-letter Al is
    // not hidden.
    assertEquals(
        "<hidden> joined; Annual <hidden> <hidden> xAyyz x.y+zz, Al is here",
        ReportText.scrub("Ann joined; Annual ANN x.y+z xAyyz x.y+zz, Al is here", "ann", null, "x.y+z", "Al"));
    assertEquals("", ReportText.scrub(null, "Ann"));
    assertEquals("Ann", ReportText.scrub("Ann", (String[]) null));
  }

  @Test
  void oneLineCellAndLoaderFormatting() {
    assertEquals("line one two <email>", ReportText.oneLine("line one\r\n  two  bob@x.org", 120));
    // A limit of 4 leaves "abc" once the space at the cut is stripped, and then the ellipsis
    // follows.
    assertEquals("abc…", ReportText.oneLine("abc def ghi", 4));
    assertEquals("a\\|b c", ReportText.cell("a|b\nc"));
    assertEquals("unknown", ReportText.cell(" "));
    assertEquals("Fabric Loader", ReportText.loader("fabric", " "));
    assertEquals("NeoForge 21.1.77", ReportText.loader("neoforge", "21.1.77"));
    assertEquals("Quilt 0.27", ReportText.loader(" Quilt ", "0.27"));
  }
}

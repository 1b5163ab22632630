package io.lordalix.minecraft.bug;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.platform.Loader;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;

/**
 * Connects Earth Platform to Bug Courier when it is installed.
 *
 * <p>Bug Courier is optional, so every reference to it lives in {@link BugCourierBridge}, which is
 * loaded only by reflection through {@link #bridge}. Without Bug Courier, or when it cannot be used,
 * {@link #file} gives a prefilled GitHub issue link instead.
 */
public final class BugReporting {

  /**
   * This is a string, not a class literal, so this class never links against Bug Courier. Renaming
   * BugCourierBridge means changing this too.
   */
  private static final String BRIDGE = "io.lordalix.minecraft.bug.BugCourierBridge";

  private BugReporting() {}

  /** Logs what is missing either way, so {@code latest.log} answers "why no bug report button". */
  public static void registerIfPresent() {
    // hasMod compares the id string only, so no Bug Courier class is loaded by this check.
    if (!Loader.INSTANCE.hasMod(GithubBugLink.MOD_ID)) {
      LordaLixMod.LOGGER.info(
          "Bug Courier is not installed. /earth bug opens a prefilled GitHub issue.");
      return;
    }
    // Reports are filed on the client; a dedicated server only logs that Bug Courier is present.
    if (!Loader.INSTANCE.isClient()) {
      LordaLixMod.LOGGER.info(
          "Bug Courier is installed. Reports are filed on the client; this process will not load"
              + " it.");
      return;
    }
    // On failure, bridge logs its own warning, so only success is logged here.
    if (bridge("register")) {
      LordaLixMod.LOGGER.info(
          "Bug Courier is installed. Earth Platform reports open at https://github.com/{}/issues.",
          GithubBugLink.REPO);
    }
  }

  /** Opens the form when there is a screen to draw it in, and a URL when there is not. */
  public static int file(class_2168 source, String summary) {
    // bridge("open") is checked last, so it is tried only on a client with Bug Courier. If it
    // fails, the prefilled link below is used instead.
    if (Loader.INSTANCE.isClient()
        && Loader.INSTANCE.hasMod(GithubBugLink.MOD_ID)
        && bridge("open")) {
      // The summary is not passed to the form. It is shown in chat instead, scrubbed, flattened
      // and cut to 120 characters.
      String extra =
          summary == null || summary.isBlank()
              ? ""
              : " Add this to the description: " + ReportText.oneLine(summary, 120);
      source.method_9226(
          () ->
              class_2561.method_43470(
                      "Opening a bug report for Earth Platform. You'll see everything before it"
                          + " goes anywhere."
                          + extra),
          false);
      // Both paths return 1 to the command dispatcher as a success.
      return 1;
    }
    // A null summary becomes empty, which titles the issue "Bug report".
    URI uri = GithubBugLink.url(BugPlace.capture(source, summary == null ? "" : summary));
    // Only a client has a browser to open the link in.
    if (Loader.INSTANCE.isClient()) {
      class_156.method_668().method_673(uri);
    }
    // Sent on both sides. On a dedicated server it is the only way to reach the issue.
    class_2561 link =
        class_2561.method_43470("[Open the prefilled issue]")
            .method_27694(
                style ->
                    style.method_10977(class_124.field_1075)
                        .method_10958(new class_2558(class_2558.class_2559.field_11749, uri.toString()))
                        .method_10949(
                            new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470(
                                    "Nothing is sent until you press Submit on GitHub"))));
    // With Bug Courier installed, this line is reached only on a dedicated server or after the
    // bridge failed.
    String lead =
        Loader.INSTANCE.hasMod(GithubBugLink.MOD_ID)
            ? "Bug Courier runs on your own computer. Use the pause menu's Report a mod bug button,"
                + " or /bugreport lordalix. "
            : "Bug Courier isn't installed, so this opens a prefilled GitHub issue. Nothing is sent"
                + " until you press Submit. ";
    source.method_9226(() -> class_2561.method_43470(lead).method_10852(link), false);
    return 1;
  }

  private static boolean bridge(String method) {
    try {
      // Both bridge methods are static and take no arguments, hence no parameter types and
      // invoke(null).
      Class.forName(BRIDGE).getDeclaredMethod(method).invoke(null);
      return true;
    } catch (InvocationTargetException e) {
      LordaLixMod.LOGGER.warn(
          "Bug Courier is installed, but Earth Platform could not use it ({})",
          e.getCause() == null ? e.toString() : e.getCause().toString());
    } catch (ReflectiveOperationException | LinkageError e) {
      LordaLixMod.LOGGER.warn(
          "Bug Courier is installed, but Earth Platform could not use it ({})", e.toString());
    }
    return false;
  }
}

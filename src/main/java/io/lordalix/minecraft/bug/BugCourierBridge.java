package io.lordalix.minecraft.bug;

import io.bugcourier.api.BugReports;
import io.bugcourier.core.Trackers;
import io.lordalix.minecraft.LordaLixMod;

/**
 * The only class that references Bug Courier's API.
 *
 * <p>{@link BugReporting} reaches it by reflection only, so the mod still loads when Bug Courier is
 * missing and any linkage failure is caught there.
 */
public final class BugCourierBridge {

  private BugCourierBridge() {}

  /** Registers the tracker, the labels and the context fields with Bug Courier. */
  public static void register() {
    // Found by name through reflection from BugReporting, so renaming this method or giving it
    // parameters breaks the lookup. The labels match GithubBugLink.LABELS, so both ways of filing
    // tag issues alike.
    BugReports.register(
        LordaLixMod.MOD_ID,
        mod ->
            mod.tracker(Trackers.template(GithubBugLink.TRACKER_NAME, GithubBugLink.TRACKER_TEMPLATE))
                .labels(new String[] {"bug", "bug-courier"})
                .context("Coordinates", BugClientFacts::coordinates)
                .context("Latitude, longitude", BugClientFacts::latitudeLongitude)
                .context("Biome", BugClientFacts::biome)
                .context("Recent log", BugClientFacts::recentLog));
  }

  /** Opens Bug Courier's report form for this mod. */
  public static void open() {
    // Also found by name through reflection, with no parameters.
    BugReports.open(LordaLixMod.MOD_ID);
  }
}

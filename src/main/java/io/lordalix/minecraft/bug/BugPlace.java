/*
 * Gathers the facts for a prefilled GitHub issue from a command source: block position, dimension
 * id, biome key, Earth latitude and longitude, and the end of the game log with the player's name
 * and id masked. Every place field starts as a placeholder and is overwritten only when the source
 * has a player. The Facts constructor then fills blanks with "unknown" and scrubs the log and
 * summary.
 */
package io.lordalix.minecraft.bug;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.diagnostics.BuildInfo;
import io.lordalix.minecraft.platform.Loader;

import java.util.Locale;

import net.minecraft.class_155;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * Reads the command source's player, world and log into a {@link GithubBugLink.Facts}.
 *
 * <p>Without a player, the place fields say {@code "not in a world"}.
 */
public final class BugPlace {

  private BugPlace() {}

  public static GithubBugLink.Facts capture(class_2168 source, String summary) {
    String coordinates = "not in a world";
    String latitudeLongitude = "not in a world";
    String biome = "not in a world";
    String dimension = "unknown";
    String[] hide = new String[0];
    class_3222 player = source.method_44023();
    if (player != null) {
      class_2338 pos = player.method_24515();
      coordinates = pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
      dimension = player.method_37908().method_27983().method_29177().toString();
      biome =
          player
              .method_37908()
              .method_23753(pos)
              .method_40230()
              .map(key -> key.method_29177().toString())
              .orElse("unknown");
      latitudeLongitude = latitudeLongitude(player);
      String name = player.method_7334().getName();
      String id =
          player.method_7334().getId() == null
              ? ""
              : player.method_7334().getId().toString();
      // The id is hidden both with and without dashes, since either form can appear in the log. A
      // null id gives "" here, which scrub skips because it ignores literals shorter than three
      // characters.
      hide = new String[] {name, id, id.replace("-", "")};
    }
    // GithubBugLink.url halves this 12-line, 1200-character log excerpt if the link grows too
    // long.
    return new GithubBugLink.Facts(
        BuildInfo.version(),
        class_155.method_16673().method_48019(),
        Loader.INSTANCE.name(),
        Loader.INSTANCE.version(),
        ReportText.side(Loader.INSTANCE.isClient()),
        dimension,
        coordinates,
        latitudeLongitude,
        biome,
        LogExcerpt.tail(Loader.INSTANCE.gameDir(), 12, 1200, hide),
        summary);
  }

  private static String latitudeLongitude(class_3222 player) {
    // Only an Earth-generated cubic level has a grid that can turn block columns into latitude and
    // longitude.
    if (CubicLevel.of(player.method_37908()) instanceof ServerCubeWorld cubes
        && cubes.generator() instanceof EarthGenerator earth) {
      // Any RuntimeException from blockCentre is reported as "outside the map" instead of failing
      // the command.
      try {
        GeoPoint point =
            earth.grid().blockCentre(player.method_31477(), player.method_31479());
        return String.format(Locale.ROOT, "%.5f, %.5f", point.latitude(), point.longitude());
      } catch (RuntimeException outside) {
        return "outside the map";
      }
    }
    return "not an Earth world";
  }
}

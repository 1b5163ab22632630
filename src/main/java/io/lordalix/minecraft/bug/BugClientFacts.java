package io.lordalix.minecraft.bug;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * The facts Bug Courier asks for, read from the client when its form is filled in.
 *
 * <p>Each one returns a readable placeholder such as {@code "not in a world"} instead of failing when
 * there is no player, no world, or no Earth map to read from.
 */
final class BugClientFacts {

  private BugClientFacts() {}

  /** Block coordinates, the shape people mean by "here". */
  static String coordinates() {
    class_746 player = player();
    if (player == null) {
      return "not in a world";
    }
    class_2338 pos = player.method_24515();
    return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
  }

  static String latitudeLongitude() {
    class_746 player = player();
    if (player == null) {
      return "not in a world";
    }
    MercatorGrid grid = grid();
    if (grid == null) {
      return "not an Earth world";
    }
    // Any RuntimeException from the grid becomes "outside the map", so the form still fills in.
    try {
      GeoPoint point = grid.blockCentre(player.method_31477(), player.method_31479());
      // Locale.ROOT keeps a dot as the decimal point under any system locale, e.g. "51.50000,
      // -0.12000".
      return String.format(Locale.ROOT, "%.5f, %.5f", point.latitude(), point.longitude());
    } catch (RuntimeException outside) {
      return "outside the map";
    }
  }

  static String biome() {
    class_746 player = player();
    class_310 client = class_310.method_1551();
    // The world is checked as well as the player because the biome is looked up in the world.
    if (player == null || client.field_1687 == null) {
      return "not in a world";
    }
    return client
        .field_1687
        .method_23753(player.method_24515())
        .method_40230()
        .map(key -> key.method_29177().toString())
        .orElse("unknown");
  }

  /**
   * The last lines of the client's log, with the player's name and id hidden, flattened to one line.
   */
  static String recentLog() {
    class_310 client = class_310.method_1551();
    class_746 player = client.field_1724;
    // With no player, only the pattern masks in ReportText apply.
    String[] hide = new String[0];
    if (player != null) {
      String name = player.method_7334().getName();
      // A missing id becomes an empty string, which scrub skips because it is shorter than three
      // characters.
      String id =
          player.method_7334().getId() == null ? "" : player.method_7334().getId().toString();
      // The id is hidden both with and without dashes, since a log may print either form.
      hide = new String[] {name, id, id.replace("-", "")};
    }
    // Up to 8 log lines within 500 characters, then flattened to one line and cut to 400 with an
    // ellipsis.
    return ReportText.oneLine(
        LogExcerpt.tail(client.field_1697.toPath(), 8, 500, hide), 400);
  }

  private static @Nullable class_746 player() {
    return class_310.method_1551().field_1724;
  }

  /** Null when the world has no Earth scale to place a grid on. */
  private static @Nullable MercatorGrid grid() {
    ClientCubeWorld world = ClientCubeWorld.current();
    // No current world gives a scale of 0, which is treated like a world without an Earth scale.
    double scale = world == null ? 0 : world.far().metresPerBlock();
    return scale > 0 ? new MercatorGrid(scale) : null;
  }
}

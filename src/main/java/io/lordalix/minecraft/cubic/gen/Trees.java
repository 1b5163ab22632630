package io.lordalix.minecraft.cubic.gen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator.Tree;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2381;
import net.minecraft.class_2397;
import net.minecraft.class_2680;
import net.minecraft.class_2893;
import net.minecraft.class_2960;
import net.minecraft.class_2975;
import net.minecraft.class_3031;
import net.minecraft.class_3037;
import net.minecraft.class_3137;
import net.minecraft.class_3141;
import net.minecraft.class_3226;
import net.minecraft.class_3481;
import net.minecraft.class_4643;
import net.minecraft.class_4659;
import net.minecraft.class_4662;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_5926;
import net.minecraft.class_6017;
import net.minecraft.class_6796;
import net.minecraft.class_6797;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7923;

/** Plants trees grown from the biomes' own tree features: a rolled forest per chunk, giant trees on a coarser grid,
 * and the trees other mods add to biomes. */
final class Trees {
  /** How far a tree's blocks may reach sideways from its trunk. */
  static final int REACH = 16;

  /** How high a rolled tree's blocks may reach above its base. */
  static final int TALLEST = 34;

  /** The most shapes grown per feature. */
  private static final int VARIANTS = 24;

  /** The grid cell size of giant tree placement. */
  private static final int GIANT_CELL = 28;

  /** The tree family of each vanilla vegetation feature, by feature path. */
  private static final Map<String, Tree> FAMILY = Map.ofEntries(
      Map.entry("trees_birch_and_oak", Tree.OAK),
      Map.entry("trees_flower_forest", Tree.OAK),
      Map.entry("trees_plains", Tree.OAK),
      Map.entry("trees_meadow", Tree.OAK),
      Map.entry("trees_swamp", Tree.OAK),
      Map.entry("trees_badlands", Tree.OAK),
      Map.entry("trees_windswept_hills", Tree.OAK),
      Map.entry("trees_windswept_forest", Tree.OAK),
      Map.entry("trees_birch", Tree.BIRCH),
      Map.entry("birch_tall", Tree.BIRCH),
      Map.entry("trees_taiga", Tree.SPRUCE),
      Map.entry("trees_old_growth_pine_taiga", Tree.SPRUCE),
      Map.entry("trees_old_growth_spruce_taiga", Tree.SPRUCE),
      Map.entry("trees_grove", Tree.SPRUCE),
      Map.entry("trees_snowy", Tree.SPRUCE),
      Map.entry("trees_jungle", Tree.JUNGLE),
      Map.entry("trees_sparse_jungle", Tree.JUNGLE),
      Map.entry("bamboo_vegetation", Tree.JUNGLE),
      Map.entry("trees_savanna", Tree.ACACIA),
      Map.entry("trees_windswept_savanna", Tree.ACACIA),
      Map.entry("dark_forest_vegetation", Tree.DARK_OAK),
      Map.entry("trees_cherry", Tree.CHERRY),
      Map.entry("trees_mangrove", Tree.MANGROVE));
  /** The vanilla biome whose own trees stand in for each family where a biome doesn't grow that family itself. */
  private static final Map<Tree, class_5321<class_1959>> HOME = new EnumMap<>(Map.of(
      Tree.OAK, class_1972.field_9451,
      Tree.BIRCH, class_1972.field_9412,
      Tree.SPRUCE, class_1972.field_9420,
      Tree.JUNGLE, class_1972.field_9417,
      Tree.ACACIA, class_1972.field_9449,
      Tree.MANGROVE, class_1972.field_38748,
      Tree.DARK_OAK, class_1972.field_9475,
      Tree.CHERRY, class_1972.field_42720));

  /** How many trees a chunk grows at full density, per family. */
  static int full(Tree kind) {
    return switch (kind) {
      case JUNGLE -> 24;
      case DARK_OAK, MANGROVE -> 12;
      case CHERRY -> 8;
      case AZALEA -> 6;
      default -> 9;
    };
  }

  /** A tree planted at a column; {@code lift} is extra trunk drawn under the shape. */
  private record Planted(
      int x, int y, int z, TreeShape shape, int turn, long seed, boolean snow,
      int lift) {
    Planted(int x, int y, int z, TreeShape shape, int turn, long seed, boolean snow) {
      this(x, y, z, shape, turn, seed, snow, 0);
    }

    void place(int x0, int y0, int z0, int x1, int y1, int z1, IntBinaryOperator ground,
               TreeShape.Sink sink) {
      shape.place(x, y, z, turn, seed, snow, lift, x0, y0, z0, x1, y1, z1, ground, sink);
    }
  }

  /** A resolved weighted choice between trees, in draw order: each draw takes the first tree whose chance exceeds the
   * draw, and what none does is the fallback. */
  private record Pick(float[] chances, class_2975<?, ?>[] trees, @Nullable class_2975<?, ?> otherwise) {
    @Nullable
    class_2975<?, ?> choose(class_5819 random) {
      // Each entry takes a fresh draw, so later entries only see what earlier ones let through.
      // With chances 0.2 and 0.5, the first tree wins 20%, the second 0.8 * 0.5 = 40%, and the
      // fallback takes the remaining 40%.
      for (int i = 0; i < chances.length; i++) if (random.method_43057() < chances[i]) return trees[i];
      return otherwise;
    }
  }

  /** A biome's decorated family beside its resolved weights, cached as one entry per biome. */
  private record Own(Tree family, Pick pick) {}

  private static final Planted[] NONE = new Planted[0];

  private final SurfaceGenerator gen;
  private final IntBinaryOperator ground;

  private final ConcurrentHashMap<Long, Planted[]> chunks = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<Long, Planted[]> giants = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<class_6880<class_1959>, Optional<Own>> owns = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<Tree, Pick> homes = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<class_2975<?, ?>, TreeShape[]> shapes = new ConcurrentHashMap<>();

  Trees(SurfaceGenerator gen) {
    this.gen = gen;
    this.ground = gen::surfaceY;
  }

  /** The tallest tree reaching chunk (cx, cz): the giants' height where they grow, or the rolled trees' ceiling. */
  int tallest(int cx, int cz) {
    // Giant chunks allow 34 * 2 + 30 = 98 blocks. The giant check samples the chunk centre, the
    // same point place() uses.
    return gen.giants((cx << 4) + 8, (cz << 4) + 8) ? TALLEST * 2 + 30 : TALLEST;
  }

  /** Trees reaching the box (x0,y0,z0)-(x1,y1,z1) from neighboring chunks; giants ignore {@code giantsOnly}. */
  void place(int x0, int y0, int z0, int x1, int y1, int z1,
             boolean giantsOnly, TreeShape.Sink sink) {
    place(x0, y0, z0, x1, y1, z1, giantsOnly, false, sink);
  }

  /** @param clear skip rolled trees rooted on columns the generator has cleared. */
  void place(int x0, int y0, int z0, int x1, int y1, int z1,
             boolean giantsOnly, boolean clear, TreeShape.Sink sink) {
    // The REACH margin takes in every chunk whose trees could spread into the box. For example, x0
    // = 0 gives floorDiv(-16, 16) = -1.
    int cx0 = Math.floorDiv(x0 - REACH, 16), cx1 = Math.floorDiv(x1 + REACH, 16);
    int cz0 = Math.floorDiv(z0 - REACH, 16), cz1 = Math.floorDiv(z1 + REACH, 16);

    if (!giantsOnly) {
      for (int cz = cz0; cz <= cz1; cz++) {
        for (int cx = cx0; cx <= cx1; cx++) {
          for (Planted tree : chunk(cx, cz)) {
            if (clear && gen.cleared(tree.x, tree.z)) continue;
            tree.place(x0, y0, z0, x1, y1, z1, ground, sink);
          }
        }
      }
    }

    for (int cz = cz0; cz <= cz1; cz++) {
      for (int cx = cx0; cx <= cx1; cx++) {
        if (gen.giants((cx << 4) + 8, (cz << 4) + 8)) {
          for (Planted tree : giants(cx, cz)) tree.place(x0, y0, z0, x1, y1, z1, ground, sink);
        }
      }
    }
  }

  /** The rolled trees rooted in chunk (cx, cz), cached. */
  private Planted[] chunk(int cx, int cz) {
    // The mask stops a negative cz from sign-extending over cx's high 32 bits.
    long key = HashCommon.mix(((long) cx << 32) | (cz & 0xffffffffL));
    Planted[] cached = chunks.get(key);
    if (cached != null) return cached;

    List<Planted> trees = new ArrayList<>();
    for (int dz = 0; dz < 16; dz++) {
      for (int dx = 0; dx < 16; dx++) {
        int x = (cx << 4) + dx, z = (cz << 4) + dz;
        long r = gen.mix(x, 0x5452_4545L, z);
        // The low 16 bits are the density roll. Higher bit fields of the same hash choose the
        // family (from bit 16), the shape (from bit 24) and the turn (bits 34-35), so one hash
        // decides the whole column.
        int roll = (int) (r & 0xffffL);
        if (roll >= 36 * 256) continue; // no family is denser than this, so most columns stop early

        int h = gen.surfaceY(x, z);
        int water = gen.waterY(x, z);
        SurfaceGenerator.Surface surface = gen.coverAt(x, z, h, water);
        if (surface.trees() <= 0) continue;

        Tree kind = surface.tree(Math.floorMod(r >>> 16, 10));
        // The threshold makes full(kind) the mean number of trees per chunk when trees() is 100.
        // For an oak, 100 * 9 * 256 / 100 = 2304 of 65536 rolls, and 256 columns * 2304 / 65536 =
        // 9 trees. At trees() 50 the mean is 4.5.
        if (roll >= surface.trees() * full(kind) * 256 / 100 || !fits(surface, kind, h, water)) continue;

        class_2975<?, ?> feature = pick(surface.biome(), kind).choose(class_5819.method_43049(r));
        if (feature == null) continue;

        TreeShape[] grown = shapes(feature);
        if (grown.length == 0) continue;
        trees.add(sized(x, h + 1, z, grown, r, snowy(surface)));
      }
    }

    // Trees other mods add to the biomes.
    if (mostAdded() > 0f) {
      for (int dz = 0; dz < 16; dz++) {
        for (int dx = 0; dx < 16; dx++) {
          Planted tree = added((cx << 4) + dx, (cz << 4) + dz);
          if (tree != null) trees.add(tree);
        }
      }
    }

    Planted[] made = trees.isEmpty() ? NONE : trees.toArray(Planted[]::new);
    if (chunks.size() > 32768) chunks.clear(); // memory bound; regeneration is deterministic
    chunks.putIfAbsent(key, made);
    return made;
  }

  /** Picks, among a few grown shapes, the one whose height is nearest the column's rolled canopy height, and lifts
   * stretchable trunks toward that height. */
  private Planted sized(int x, int y, int z, TreeShape[] grown, long r, boolean snow) {
    int first = Math.floorMod(r >>> 24, grown.length);
    int turn = (int) ((r >>> 34) & 3);
    int canopy = gen.canopy(x, z);
    if (canopy < 0) return new Planted(x, y, z, grown[first], turn, r, snow);
    long more = gen.mix(x, 0x5441_4c4cL, z);
    // The wanted height falls between 75% and just under 100% of the canopy. A canopy of 20 gives
    // 15 to 20.
    int want = (int) Math.round(canopy * (0.75 + 0.25 * ((more & 0xffffL) / 65536.0)));
    TreeShape best = grown[first];
    // Three more candidates come from the upper 16-bit fields of the second hash, and its lowest
    // field already set want. Ties keep the earlier shape.
    for (int k = 1; k < 4; k++) {
      TreeShape other = grown[Math.floorMod(more >>> (16 * k), grown.length)];
      if (Math.abs(other.height() - want) < Math.abs(best.height() - want)) best = other;
    }
    // The lift is bounded by the shape's own height, so a short tree is never stretched far past its crown.
    int lift = best.stretches()
        ? Math.max(0, Math.min(want, 33) - best.height()) : 0;
    return new Planted(x, y, z, best, turn, r, snow, Math.min(lift, Math.max(2, best.height() * 3 / 5)));
  }

  /** Whether the column's biome is cold enough for snow. */
  static boolean snowy(SurfaceGenerator.Surface surface) {
    return surface.biome().comp_349().method_8712() < 0.15F;
  }

  /** Whether the column's water depth and top block suit the family: mangroves stand in up to 5 blocks of water,
   * trees in field_9471 biomes in up to 2, others only on dry dirt. */
  private static boolean fits(SurfaceGenerator.Surface surface, Tree kind, int h, int water) {
    // The value Integer.MIN_VALUE means the column has no water.
    int depth = water == Integer.MIN_VALUE ? 0 : water - h;
    int deepest = kind == Tree.MANGROVE ? 5 : surface.biome().method_40225(class_1972.field_9471) ? 2 : 0;
    return depth <= deepest && surface.top().method_26164(class_3481.field_29822);
  }

  /** The giant trees rooted in chunk (cx, cz): at most one per grid cell, on dry and fairly level sequoia ground. */
  private Planted[] giants(int cx, int cz) {
    long key = HashCommon.mix(((long) cx << 32) | (cz & 0xffffffffL));
    Planted[] cached = giants.get(key);
    if (cached != null) return cached;

    List<Planted> trees = new ArrayList<>();
    int x0 = cx << 4, z0 = cz << 4;
    // Because cells are 28 wide, a 16-wide chunk overlaps at most two cells on each axis.
    for (int gz = Math.floorDiv(z0, GIANT_CELL); gz <= Math.floorDiv(z0 + 15, GIANT_CELL); gz++) {
      for (int gx = Math.floorDiv(x0, GIANT_CELL); gx <= Math.floorDiv(x0 + 15, GIANT_CELL); gx++) {
        long r = gen.mix(gx, 0x5345_5155L, gz);
        // A giant stands 4 to 23 blocks into its 28-block cell. Giants in neighbouring cells are
        // therefore at least 28 + 4 - 23 = 9 blocks apart on that axis.
        int x = gx * GIANT_CELL + 4 + Math.floorMod(r, 20);
        int z = gz * GIANT_CELL + 4 + Math.floorMod(r >>> 12, 20);
        // A cell can span chunks, so each chunk keeps only the giants rooted inside it. Only 35%
        // of cells grow a giant at all.
        if ((x >> 4) != cx || (z >> 4) != cz || Math.floorMod(r >>> 24, 100) >= 35) continue;

        int h = gen.surfaceY(x, z);
        int water = gen.waterY(x, z);
        if (water != Integer.MIN_VALUE) continue;
        SurfaceGenerator.Surface surface = gen.coverAt(x, z, h, water);
        if (surface.broadleaf() != Tree.SEQUOIA || surface.trees() <= 0 || !surface.top().method_26164(class_3481.field_29822)) continue;

        // The trunk stands on the lowest ground in a ring around it.
        int foot = h;
        for (int i = 0; i < 8; i++) {
          double angle = i * Math.PI / 4;
          // Eight points at radius 4, every 45 degrees, sample the ground around the trunk.
          foot = Math.min(foot, gen.surfaceY(x + (int) Math.round(4 * Math.cos(angle)), z + (int) Math.round(4 * Math.sin(angle))));
        }
        if (h - foot > 6) continue; // too steep around the trunk

        int form = gen.giantForm(x, z);
        TreeShape[] grown = form < 0 ? Sequoia.shapes() : Giants.shapes(form);
        trees.add(new Planted(x, foot + 1, z, grown[Math.floorMod(r >>> 32, grown.length)],
            (int) ((r >>> 50) & 3), r, snowy(surface)));
      }
    }

    Planted[] made = trees.isEmpty() ? NONE : trees.toArray(Planted[]::new);
    if (giants.size() > 32768) giants.clear();
    giants.putIfAbsent(key, made);
    return made;
  }

  /** A tree feature another mod adds to a biome.
   *  @param survives the sapling its placement requires to survive, or null
   *  @param soil the first soil that sapling survives on */
  private record Added(class_2975<?, ?> feature, float perChunk, int deepest,
                       @Nullable class_2680 survives, class_2680 soil) {}

  /** The trees other mods add to a biome; scaled ones follow the biome's own tree density. */
  private record Additions(Added[] trees, float perChunk, boolean scaled) {}
  private static final Additions NO_ADDITIONS = new Additions(new Added[0], 0f, false);

  /** The soils tried, in order, until a required sapling survives on one. */
  private static final class_2680[] SOILS = {
      class_2246.field_10219.method_9564(),
      class_2246.field_10102.method_9564(),
      class_2246.field_10534.method_9564(),
      class_2246.field_37576.method_9564(),
      class_2246.field_10520.method_9564(),
      class_2246.field_28681.method_9564(),
      class_2246.field_10402.method_9564(),
      class_2246.field_10491.method_9564(),
      class_2246.field_10255.method_9564(),
      class_2246.field_10340.method_9564(),
  };

  /** Other mods' per-biome additions, decoded once; most biomes add nothing. */
  private final ConcurrentHashMap<class_6880<class_1959>, Additions> additions = new ConcurrentHashMap<>();
  /** Which (sapling, top block) pairs survive. */
  private final ConcurrentHashMap<Rooting, Boolean> rootings = new ConcurrentHashMap<>();
  private volatile float mostAdded = -1f;

  /** The most added trees any biome plants per chunk, capped at 64. */
  private float mostAdded() {
    float most = mostAdded;
    if (most >= 0f) return most;
    most = 0f;
    for (class_6880<class_1959> biome : gen.biomeIds) {
      Additions here = additions(biome);
      // The 1.5 factor leaves room for a scaled biome whose density goes up to 150%, so that the
      // stacked bands stay under the cutoff checked in added(int, int).
      most = Math.max(most, here.perChunk * (here.scaled ? 1.5f : 1f));
    }
    if (most > 0f) LordaLixMod.LOGGER.info("Earth trees: other mods add trees to {} biomes",
        additions.values().stream().filter(a -> a.trees.length > 0).count());
    // The cap of 64 trees per chunk limits the roll cutoff to 64 * 256 = 16384, a quarter of all
    // columns. The -1 sentinel marks "not yet computed". Concurrent first calls each compute the
    // same value.
    return mostAdded = Math.min(most, 64f);
  }

  /** Another mod's tree for the column, or null for none. */
  @Nullable
  private Planted added(int x, int z) {
    long r = gen.mix(x, 0x4d4f_4453L, z);
    int roll = (int) (r & 0xffffL);
    // This cheap cutoff runs before any surface lookup, so most columns cost one hash.
    if (roll >= mostAdded() * 256f) return null;

    int h = gen.surfaceY(x, z);
    int water = gen.waterY(x, z);
    SurfaceGenerator.Surface surface = gen.coverAt(x, z, h, water);
    Additions here = additions(surface.biome());
    float scale = here.scaled ? surface.trees() / 100f : 1f;
    float at = 0f;
    for (Added tree : here.trees) {
      // Each added tree owns a band of the roll as wide as its per-chunk count times 256, stacked
      // in order. As with the rolled trees, a band of perChunk * 256 out of 65536 gives perChunk
      // trees per chunk on average.
      at += tree.perChunk * scale * 256f;
      if (roll >= at) continue;

      int depth = water == Integer.MIN_VALUE ? 0 : water - h;
      // The roll fell in this tree's band, so a column where it cannot stand gets nothing rather
      // than the next tree.
      if (depth > tree.deepest || !roots(tree, surface.top())) return null;
      TreeShape[] grown = shapes(tree.feature, tree.soil);
      if (grown.length == 0) return null;
      return new Planted(x, h + 1, z, grown[Math.floorMod(r >>> 24, grown.length)],
          (int) ((r >>> 34) & 3), r, snowy(surface));
    }
    return null;
  }

  /** Whether the tree can root on this top block: its sapling survives there, or, without one, the top is dirt. */
  private boolean roots(Added tree, class_2680 top) {
    if (tree.survives == null) return top.method_26164(class_3481.field_29822);
    // The answer is memoized per (sapling, top) pair, so each pair is tested at most once per
    // mapping.
    return rootings.computeIfAbsent(new Rooting(tree.survives, top),
        key -> survives(key.survives(), key.top()));
  }

  /** Whether the sapling survives on top of this block; a failing check counts as no. */
  private boolean survives(class_2680 sapling, class_2680 top) {
    try {
      // The sapling is tested at the origin of a one-column level built from this top and the
      // block beneath it.
      return sapling.method_26184(
          new TreeLevel(top, under(top), gen.biomeIds.method_39974(0), class_5819.method_43049(0)), class_2338.field_10980);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** The block beneath a top block. */
  private static class_2680 under(class_2680 top) {
    // Dirt-tagged tops, apart from the two excluded, get plain dirt below. Any other top is
    // repeated beneath itself.
    return top.method_26164(class_3481.field_29822) && !top.method_27852(class_2246.field_37576) && !top.method_27852(class_2246.field_28681)
        ? class_2246.field_10566.method_9564() : top;
  }

  private record Rooting(class_2680 survives, class_2680 top) {}

  /** The tree features other mods add to the biome's vegetal decoration step. */
  private Additions additions(class_6880<class_1959> biome) {
    Additions known = additions.get(biome);
    if (known != null) return known;

    List<Added> found = new ArrayList<>();
    List<class_6885<class_6796>> steps = biome.comp_349().method_30970().method_30983();
    // The step's ordinal indexes the biome's per-step feature lists. Biomes with fewer steps add
    // nothing.
    int step = class_2893.class_2895.field_13178.ordinal(); // VEGETAL_DECORATION
    if (steps.size() > step) {
      for (class_6880<class_6796> placed : steps.get(step)) {
        // Vanilla and this mod carry their own trees; only other mods' placements belong here.
        String namespace = placed.method_40230().map(k -> k.method_29177().method_12836()).orElse("");
        if (namespace.equals("minecraft") || namespace.equals("lordalix")) continue;
        class_2975<?, ?> feature = placed.comp_349().comp_334().comp_349();
        if (feature.method_30648().noneMatch(Trees::treeLike)) continue;
        Added tree = added(placed.comp_349());
        if (tree != null && tree.perChunk > 0 && shapes(tree.feature, tree.soil).length > 0) found.add(tree);
      }
    }

    float total = 0;
    for (Added tree : found) total += tree.perChunk;
    Additions made = found.isEmpty() ? NO_ADDITIONS
        : new Additions(found.toArray(Added[]::new), total, own(biome).isPresent());
    // The instance that wins the race is returned, so every caller shares one Additions per biome.
    Additions raced = additions.putIfAbsent(biome, made);
    return raced != null ? raced : made;
  }

  /** Whether a feature is a tree or huge mushroom, has a tree config, or is a feature type of another mod. */
  private static boolean treeLike(class_2975<?, ?> feature) {
    class_3031<?> kind = feature.comp_332();
    if (kind == class_3031.field_24134 || kind == class_3031.field_13571 || kind == class_3031.field_13531
        || feature.comp_333() instanceof class_4643) return true;
    class_2960 id = class_7923.field_41144.method_10221(kind);
    return id != null && !id.method_12836().equals("minecraft");
  }

  /** Reads a placed feature's modifiers into a per-chunk count, the deepest water allowed and a sapling that must
   *  survive; null when that sapling survives on none of the soils. */
  @Nullable
  private Added added(class_6796 placed) {
    float perChunk = 1;
    int deepest = 0;
    class_2680 survives = null;
    // The fixed seed makes the sampled means the same on every run.
    class_5819 random = class_5819.method_43049(0x434f_554eL);
    for (class_6797 modifier : placed.comp_335()) {
      JsonElement json = class_6797.field_35736.encodeStart(JsonOps.INSTANCE, modifier).result().orElse(null);
      if (json == null || !json.isJsonObject()) continue;
      JsonObject spec = json.getAsJsonObject();
      try {
        // A modifier without a type maps to the empty case and is ignored, as are any modifier
        // types not listed here.
        switch (spec.has("type") ? spec.get("type").getAsString() : "") {
          // Counts multiply and a rarity filter divides. A count of 10 behind a rarity chance of 2
          // gives 5 per chunk. A noise threshold count uses the mean of its two counts.
          case "minecraft:count", "minecraft:count_on_every_layer" ->
              perChunk *= mean(spec.get("count"), random);
          case "minecraft:rarity_filter" ->
              perChunk /= Math.max(1, spec.get("chance").getAsInt());
          case "minecraft:noise_threshold_count" ->
              perChunk *= (spec.get("below_noise").getAsInt() + spec.get("above_noise").getAsInt()) / 2f;
          // If several depth filters appear, the last one wins. Without one, the tree is allowed
          // only on dry ground.
          case "minecraft:surface_water_depth_filter" -> deepest = spec.get("max_water_depth").getAsInt();
          case "minecraft:block_predicate_filter" -> {
            class_2680 offered = sapling(spec.get("predicate"));
            if (offered != null) survives = offered;
          }
          default -> { }
        }
      } catch (RuntimeException ignored) {
        // An unreadable modifier is skipped.
      }
    }
    // Without a required sapling, the tree grows on the first soil and rooting falls back to the
    // dirt check.
    class_2680 soil = SOILS[0];
    if (survives != null) {
      soil = null;
      // The first soil in SOILS order on which the sapling survives becomes the growing block. If
      // it survives on none, the feature is dropped.
      for (class_2680 candidate : SOILS) if (survives(survives, candidate)) { soil = candidate; break; }
      if (soil == null) return null;
    }
    return new Added((class_2975<?, ?>) placed.comp_334().comp_349(), perChunk, deepest, survives, soil);
  }

  /** A count provider's mean value, estimated by sampling it 256 times. */
  private static float mean(JsonElement count, class_5819 random) {
    class_6017 provider = class_6017.field_29946.parse(JsonOps.INSTANCE, count).getOrThrow();
    long sum = 0;
    for (int i = 0; i < 256; i++) sum += provider.method_35008(random);
    return sum / 256f;
  }

  /** The state of the first {@code minecraft:would_survive} predicate found anywhere in a predicate spec. */
  @Nullable
  private static class_2680 sapling(JsonElement predicate) {
    if (predicate == null) return null;
    if (predicate.isJsonArray()) {
      for (JsonElement each : predicate.getAsJsonArray()) {
        class_2680 found = sapling(each);
        if (found != null) return found;
      }
      return null;
    }
    if (!predicate.isJsonObject()) return null;
    JsonObject object = predicate.getAsJsonObject();
    if (object.has("type") && object.get("type").getAsString().equals("minecraft:would_survive") && object.has("state")) {
      return class_2680.field_24734.parse(JsonOps.INSTANCE, object.get("state")).result().orElse(null);
    }
    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
      class_2680 found = sapling(entry.getValue());
      if (found != null) return found;
    }
    return null;
  }

  /** The biome's own tree pick when it grows this family, the family's home pick otherwise. */
  private Pick pick(class_6880<class_1959> biome, Tree kind) {
    // Sequoias use the spruce pick.
    Tree family = kind == Tree.SEQUOIA ? Tree.SPRUCE : kind;
    Own own = own(biome).orElse(null);
    // A biome's own pick is used only for the family it grows. Every other family comes from that
    // family's home, which is cached per family.
    if (own != null && own.family() == family) return own.pick();
    return homes.computeIfAbsent(family, this::home);
  }

  /** The biome's first vegetal feature that names a tree family, with its resolved pick; absent when none does. */
  private Optional<Own> own(class_6880<class_1959> biome) {
    Optional<Own> known = owns.get(biome);
    if (known != null) return known;

    Optional<Own> found = Optional.empty();
    List<class_6885<class_6796>> steps = biome.comp_349().method_30970().method_30983();
    int step = class_2893.class_2895.field_13178.ordinal(); // VEGETAL_DECORATION
    if (steps.size() > step) {
      for (class_6880<class_6796> placed : steps.get(step)) {
        Tree family = placed.method_40230().map(k -> FAMILY.get(k.method_29177().method_12832())).orElse(null);
        if (family == null) continue;
        found = Optional.of(new Own(family, pick(placed.comp_349().comp_334())));
        break;
      }
    }
    // Empty results are cached too, because the map cannot hold null.
    owns.putIfAbsent(biome, found);
    return found;
  }

  /** The pick for a family: azaleas come from the root system feature of field_29218; other families from their
   *  {@link #HOME} biome, else from any loaded biome growing that family, else nothing. */
  private Pick home(Tree kind) {
    if (kind == Tree.AZALEA) {
      for (class_6880<class_6796> placed : vegetation(class_1972.field_29218)) {
        if (placed.comp_349().comp_334().comp_349().comp_333() instanceof class_5926 roots)
          return pick(roots.field_29268.comp_349().comp_334());
      }
    }
    // Families missing from HOME, such as azaleas that found no root system, look in field_9451
    // first.
    class_5321<class_1959> home = HOME.getOrDefault(kind, class_1972.field_9451);
    for (class_6880<class_1959> biome : gen.biomeIds) {
      if (!biome.method_40225(home)) continue;
      Optional<Own> own = own(biome);
      if (own.isPresent() && own.get().family() == kind) return own.get().pick();
    }
    for (class_6880<class_1959> biome : gen.biomeIds) {
      Optional<Own> own = own(biome);
      if (own.isPresent() && own.get().family() == kind) return own.get().pick();
    }
    // An empty pick always yields null, so columns of that family grow nothing.
    return new Pick(new float[0], new class_2975<?, ?>[0], null);
  }

  /** The vegetal decoration step of the first loaded biome with this key. */
  private Iterable<class_6880<class_6796>> vegetation(class_5321<class_1959> key) {
    int step = class_2893.class_2895.field_13178.ordinal();
    for (class_6880<class_1959> biome : gen.biomeIds) {
      if (!biome.method_40225(key)) continue;
      List<class_6885<class_6796>> steps = biome.comp_349().method_30970().method_30983();
      if (steps.size() > step) return steps.get(step);
    }
    return List.of();
  }

  /** Resolves a feature's random selector or random boolean selector into a weighted pick of trees; any other
   *  feature is its own fallback. */
  private static Pick pick(class_6880<class_2975<?, ?>> feature) {
    class_3037 config = feature.comp_349().comp_333();
    if (config instanceof class_3141 selector) {
      float[] chances = new float[selector.field_13744.size()];
      class_2975<?, ?>[] trees = new class_2975<?, ?>[chances.length];
      for (int i = 0; i < chances.length; i++) {
        chances[i] = selector.field_13744.get(i).field_14011;
        trees[i] = tree(selector.field_13744.get(i).field_14013.comp_349().comp_334());
      }
      return new Pick(chances, trees, tree(selector.field_13745.comp_349().comp_334()));
    }
    if (config instanceof class_3137 either) {
      // Each side gets an even 50% chance.
      return new Pick(new float[] {0.5f},
          new class_2975<?, ?>[] {tree(either.field_13740.comp_349().comp_334())},
          tree(either.field_13739.comp_349().comp_334()));
    }
    return new Pick(new float[0], new class_2975<?, ?>[0], tree(feature));
  }

  /** The feature if it is a tree or a huge mushroom, null otherwise. */
  @Nullable
  private static class_2975<?, ?> tree(class_6880<class_2975<?, ?>> feature) {
    class_3031<?> kind = feature.comp_349().comp_332();
    // Entries that are not trees become null, so drawing one leaves the column bare.
    return kind == class_3031.field_24134 || kind == class_3031.field_13571 || kind == class_3031.field_13531
        ? feature.comp_349() : null;
  }

  private TreeShape[] shapes(class_2975<?, ?> feature) {
    return shapes(feature, null);
  }

  /** The grown shapes of a feature, cached per feature; {@code soil} is the block it grows on, or null for the
   *  default ground. */
  private TreeShape[] shapes(class_2975<?, ?> feature, @Nullable class_2680 soil) {
    TreeShape[] grown = shapes.get(feature);
    if (grown != null) return grown;
    // The cache is keyed by feature alone, so whichever soil the first caller passes decides the
    // shapes every later caller sees. When two threads race, the loser's shapes are discarded.
    shapes.putIfAbsent(feature, grow(feature, soil));
    return shapes.get(feature);
  }

  private static final int[] SIDE_X = {1, -1, 0, 0}, SIDE_Z = {0, 0, 1, -1};

  /** Grows up to {@link #VARIANTS} shapes of a feature from differently seeded attempts.
   *
   * @param soil the block to grow on, or null for grass over dirt (mud for trees with a root placer); shapes grown
   *         on a given soil must stay within bounds and hold trunk or crown blocks. */
  private TreeShape[] grow(class_2975<?, ?> feature, @Nullable class_2680 soil) {
    boolean mud = feature.comp_333() instanceof class_4643 tree && tree.field_38767.isPresent();
    class_2680 top = soil != null ? soil : (mud ? class_2246.field_37576 : class_2246.field_10219).method_9564();
    class_2680 under = soil != null ? under(soil)
        : (mud ? class_2246.field_37576 : class_2246.field_10566).method_9564();
    float bees = bees(feature);
    class_6880<class_1959> anywhere = gen.biomeIds.method_39974(0);

    List<TreeShape> grown = new ArrayList<>();
    // Up to 72 seeded attempts are made to collect 24 shapes. Attempts where the feature declines
    // to place, or where the shape is rejected below, just use up their seed.
    for (int attempt = 0; attempt < 72 && grown.size() < VARIANTS; attempt++) {
      // Seeds are fixed per attempt index, so a feature always grows the same shapes in the same
      // order.
      class_5819 random = class_5819.method_43049(0x5452_4545L + attempt * -7046029254386353131L);
      TreeLevel level = new TreeLevel(top, under, anywhere, random);
      try {
        if (!feature.method_12862(level, null, random, class_2338.field_10980)) continue;
      } catch (RuntimeException e) {
        LordaLixMod.LOGGER.warn("Could not grow tree feature {}", feature, e);
        // A throwing feature stops further attempts. The shapes grown so far are kept.
        break;
      }

      Long2ObjectOpenHashMap<class_2680> kept = new Long2ObjectOpenHashMap<>();
      for (var entry : level.blocks.long2ObjectEntrySet()) {
        class_2680 state = entry.getValue();
        if (state.method_27852(class_2246.field_20421)) continue;
        // Blocks equal to the level's own ground at their height are dropped, so a shape holds
        // only what the feature changed.
        if (state != level.ground(class_2338.method_10071(entry.getLongKey()))) kept.put(entry.getLongKey(), state);
      }

      // Huge mushrooms get a ragged patch of mycelium beneath them.
      if (feature.comp_332() == class_3031.field_13571 || feature.comp_332() == class_3031.field_13531) {
        for (int dz = -2; dz <= 2; dz++) {
          for (int dx = -2; dx <= 2; dx++) {
            // The five centre cells always get mycelium. Cells at distance 2 or 3 get it on a
            // random coin flip, and the corners at distance 4 never do.
            if (Math.abs(dx) + Math.abs(dz) <= 1 || Math.abs(dx) + Math.abs(dz) <= 3 && random.method_43056()) {
              kept.put(class_2338.method_10064(dx, -1, dz), class_2246.field_10402.method_9564());
            }
          }
        }
      }

      if (!kept.isEmpty()) {
        // Capping runs before the bounds check, so the added caps must also fit.
        if (gen.cappedCrowns()) cap(kept);
        // Shapes are only checked for bounds and trunk or crown blocks when a soil is given.
        // Shapes grown on the default ground are kept as they are.
        if (soil != null && (!fits(kept) || kept.values().stream().noneMatch(Trees::woody))) continue;
        grown.add(new TreeShape(kept, bees));
      }
    }
    return grown.toArray(TreeShape[]::new);
  }

  /** Whether every block stays within {@link #REACH} of the trunk sideways and no higher than {@link #TALLEST}. */
  private static boolean fits(Long2ObjectOpenHashMap<class_2680> blocks) {
    for (long key : blocks.keySet()) {
      if (Math.abs(class_2338.method_10061(key)) > 16 || Math.abs(class_2338.method_10083(key)) > 16
          || class_2338.method_10071(key) > TALLEST) return false;
    }
    return true;
  }

  private static boolean woody(class_2680 state) {
    return state.method_26164(class_3481.field_15475) || state.method_26164(class_3481.field_15503)
        || state.method_26204() instanceof class_2397 || state.method_26204() instanceof class_2381;
  }

  /** Caps the trunk blocks at or above the crown's lowest field_9988 leaf with that leaf: on top of each, and around
   *  each whose sides touch nothing but more trunk. */
  private static void cap(Long2ObjectOpenHashMap<class_2680> kept) {
    int lowestLeaf = Integer.MAX_VALUE;
    class_2680 needle = null;
    for (Long2ObjectMap.Entry<class_2680> entry : kept.long2ObjectEntrySet()) {
      if (entry.getValue().method_27852(class_2246.field_9988)) {
        lowestLeaf = Math.min(lowestLeaf, class_2338.method_10071(entry.getLongKey()));
        // The needle copies whichever matching leaf the iteration reaches last, with the property
        // set to 1.
        needle = entry.getValue().method_11657(class_2397.field_11199, 1);
      }
    }
    if (needle == null) return;
    Long2ObjectOpenHashMap<class_2680> added = new Long2ObjectOpenHashMap<>();
    for (Long2ObjectMap.Entry<class_2680> entry : kept.long2ObjectEntrySet()) {
      long key = entry.getLongKey();
      int x = class_2338.method_10061(key), y = class_2338.method_10071(key), z = class_2338.method_10083(key);
      // Only field_15475-tagged blocks at or above the lowest such leaf get capped.
      if (y < lowestLeaf || !entry.getValue().method_26164(class_3481.field_15475)) continue;
      if (!kept.containsKey(class_2338.method_10064(x, y + 1, z))) added.put(class_2338.method_10064(x, y + 1, z), needle);
      boolean bare = true;
      for (int side = 0; side < 4 && bare; side++) {
        class_2680 beside = kept.get(class_2338.method_10064(x + SIDE_X[side], y, z + SIDE_Z[side]));
        // A trunk counts as bare when every side is either empty or more of the same tag.
        bare = beside == null || beside.method_26164(class_3481.field_15475);
      }
      if (bare) for (int side = 0; side < 4; side++) {
        long at = class_2338.method_10064(x + SIDE_X[side], y, z + SIDE_Z[side]);
        if (!kept.containsKey(at)) added.put(at, needle);
      }
    }
    // Caps are gathered apart from the map being scanned and placed only on empty positions, so no
    // block the feature placed is replaced.
    kept.putAll(added);
  }

  /** The probability of the feature's beehive decorator, or 0 without one. */
  private static float bees(class_2975<?, ?> feature) {
    if (!(feature.comp_333() instanceof class_4643 tree)) return 0;
    for (class_4662 decorator : tree.field_21290) {
      if (decorator instanceof class_4659) {
        // The decorator is encoded to JSON only to read its probability field.
        JsonElement json = class_4659.field_24958.codec().encodeStart(JsonOps.INSTANCE, (class_4659) decorator)
            .result().orElse(null);
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("probability")) {
          return json.getAsJsonObject().get("probability").getAsFloat();
        }
      }
    }
    return 0;
  }
}

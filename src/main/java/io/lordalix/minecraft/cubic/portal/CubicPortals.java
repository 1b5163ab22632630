package io.lordalix.minecraft.cubic.portal;

import io.lordalix.minecraft.cubic.CubeWorld;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.mixin.NetherPortalAccess;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2423;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_5454;
import net.minecraft.class_5459;
import net.minecraft.class_7225;

/// Nether portal travel into the Cubic world, with Cubic's own saved registry of the
/// portal blocks standing in it.
public final class CubicPortals {
    /// entity tag marking a player whose home is the Cubic world
    public static final String HOME_TAG = "lordalix.cubic_home";

    /**
     * Half-widths, in blocks, of the square searched around the target. The wider one is tried
     * only when the narrower one finds no portal.
     */
    private static final int SEARCH = 128;
    private static final int LINK_SEARCH = 256;
    /// how far around the target a built portal may be placed
    private static final int BUILD_SEARCH = 16;

    private CubicPortals() {
    }

    /// Whether the player is in the Cubic world or has it as home.
    public static boolean livesInCubic(final class_3222 player) {
        // The tag keeps a player counted as living in Cubic while they are in another level.
        return Cubic.isCubic(player.method_37908().method_27983())
                || player.method_5752().contains(CubicPortals.HOME_TAG);
    }

    /// The Cubic world itself, when there is one: the level at Cubic's key, checked by type.
    public static @Nullable class_3218 cubicLevel(final class_3218 any) {
        final var level = any.method_8503().method_3847(Cubic.LEVEL);
        // Null when the level is missing or is not a cube world.
        return level != null && CubicLevel.of(level) instanceof ServerCubeWorld ? level : null;
    }

    /// Nether, to Cubic: links to the nearest registered portal around the scaled
    /// position, or builds one there for a player whose home is Cubic.
    public static @Nullable class_5454 fromNether(
            final class_3218 nether, final class_1297 entity, final class_2338 portal
    ) {
        final var cubic = CubicPortals.cubicLevel(nether);
        // Null means this method supplies no Cubic destination.
        if (cubic == null || !(CubicLevel.of(cubic) instanceof final ServerCubeWorld cubes)) return null;

        // Only x and z are scaled and y is kept: with a scale of 8, a nether x of 100 targets 800.
        final double scale = class_2874.method_31109(nether.method_8597(), cubic.method_8597());
        final var target = cubic.method_8621()
                .method_39538(entity.method_23317() * scale, entity.method_23318(), entity.method_23321() * scale);

        final var registry = Registry.of(cubic);
        var destination = CubicPortals.nearest(cubes, registry, target, SEARCH);
        if (destination == null) {
            destination = CubicPortals.nearest(cubes, registry, target, LINK_SEARCH);
        }
        // a player whose home is Cubic always arrives: a portal is built when none is found
        final boolean home = entity instanceof class_3222 player
                && player.method_5752().contains(CubicPortals.HOME_TAG);
        // Anyone else gets no destination when no registered portal is near.
        if (destination == null && !home) return null;

        final class_5459.class_5460 info;
        if (destination != null) {
            final var state = cubes.getBlockState(destination);
            // Grows the arrival rectangle from the found block over cells with the very same
            // state, at most 21 along its axis and 21 up.
            info = class_5459.method_30574(destination, state.method_11654(class_2423.field_11310), 21,
                    class_2350.class_2351.field_11052, 21, pos -> cubes.getBlockState(pos) == state);
        } else {
            // build along the axis of the portal walked through
            final var axis = nether.method_8320(portal)
                    .method_28500(class_2423.field_11310)
                    .orElse(class_2350.class_2351.field_11048);
            info = CubicPortals.build(cubic, cubes, target.method_10263(), target.method_10260(), axis);
        }
        return NetherPortalAccess.lordalix$exit(entity, portal, info, cubic, class_5454.field_52246);
    }

    /// the closest registered portal within the search box that is still a portal
    /// block; stale entries are dropped from the registry
    private static @Nullable class_2338 nearest(
            final ServerCubeWorld cubes, final Registry registry, final class_2338 target, final int search
    ) {
        // Repeats until a live portal is found or the box holds no entries. Each pass either
        // returns or drops one stale entry, so the loop ends.
        while (true) {
            class_2338 best = null;
            // horizontal distance first, height second
            long bestDistance = Long.MAX_VALUE;
            for (final var portal : registry.portals) {
                final long dx = portal.method_10263() - target.method_10263();
                final long dz = portal.method_10260() - target.method_10260();
                // The box is square, so a portal 128 off in both x and z still counts.
                if (Math.abs(dx) > search || Math.abs(dz) > search) continue;
                // Squared horizontal distance times 65536, plus y shifted by 16384, so y only
                // breaks ties while it stays within -16384..49151. With dx 3, dz 4 and y 64 the
                // key is 25 × 65536 + 16448; of two equally distant portals, the lower one wins.
                final long distance = (dx * dx + dz * dz) * 65536L + (portal.method_10264() - CubeWorld.MIN_Y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = portal;
                }
            }
            if (best == null) return null;

            // The state is read only after loading, because a mismatch removes the entry for good.
            cubes.loadAround(best);
            if (cubes.getBlockState(best).method_27852(class_2246.field_10316)) return best;
            registry.remove(best);
        }
    }

    /// A freestanding frame on generated ground, in the axis the traveller came in on.
    private static class_5459.class_5460 build(
            final class_3218 level, final ServerCubeWorld cubes, final int x, final int z,
            final class_2350.class_2351 axis
    ) {
        final var generator = cubes.generator();
        // Taking the higher of surface and water level keeps the frame out of the water.
        final int ground = Math.max(generator.surfaceY(x, z), generator.waterY(x, z));
        // load the cubes around the target column
        for (int dz = -2; dz <= 2; ++dz) {
            for (int dx = -2; dx <= 2; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    // x >> 4 rounds toward negative infinity, so negative coordinates land in the
                    // right cube. Two cubes either side covers the ±16-block ring search below.
                    cubes.loadNow((x >> 4) + dx, (ground >> 4) + dy, (z >> 4) + dz);
                }
            }
        }

        // The footprint runs 4 blocks along across (d from -1 to 2) and 3 along depth (w from -1
        // to 1).
        final var across = axis == class_2350.class_2351.field_11048 ? class_2350.field_11034 : class_2350.field_11035;
        final var depth = across.method_10170();
        class_2338 foot = null;
        // search outward in square rings for a spot where the frame fits
        search:
        for (int range = 0; range <= BUILD_SEARCH; ++range) {
            for (int dz = -range; dz <= range; ++dz) {
                for (int dx = -range; dx <= range; ++dx) {
                    // Only the ring's outline is tried, so nearer rings come first and range 0 is
                    // the target column itself.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != range) continue;
                    final var candidate = new class_2338(x + dx, CubicPortals.ground(cubes, x + dx, z + dz) + 1, z + dz);
                    if (CubicPortals.fits(cubes, candidate, across, depth)) {
                        foot = candidate;
                        break search;
                    }
                }
            }
        }
        if (foot == null) {
            // nowhere fits: build at the target on an obsidian platform, clearing the space above
            foot = new class_2338(x, ground + 1, z);
            // Clears the same 4 × 3 footprint and 4-block height that fits() demands.
            for (int d = -1; d <= 2; ++d) {
                for (int w = -1; w <= 1; ++w) {
                    final var floor = foot.method_10079(across, d).method_10079(depth, w);
                    level.method_8652(floor.method_10074(), class_2246.field_10540.method_9564(), 3);
                    for (int h = 0; h < 4; ++h) {
                        level.method_8652(floor.method_10086(h), class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }
        // The outline is 4 wide and 5 high around a 2 × 3 opening.
        for (int d = -1; d <= 2; ++d) {
            for (int h = -1; h <= 3; ++h) {
                if (d == -1 || d == 2 || h == -1 || h == 3) {
                    level.method_8652(foot.method_10079(across, d).method_10086(h),
                            class_2246.field_10540.method_9564(), 3);
                }
            }
        }
        final var frame = class_2246.field_10316.method_9564().method_11657(class_2423.field_11310, axis);
        for (int d = 0; d <= 1; ++d) {
            for (int h = 0; h <= 2; ++h) {
                // Flag 18 sends the change to clients without neighbour updates, so portal blocks
                // placed one by one are not checked against a half-built opening.
                level.method_8652(foot.method_10079(across, d).method_10086(h), frame, 18);
            }
        }
        // The rectangle starts at foot and spans the 2 × 3 opening.
        return new class_5459.class_5460(foot, 2, 3);
    }

    /// the highest standing block under the sky top at (x, z), looking at most 48 blocks down
    private static int ground(final ServerCubeWorld cubes, final int x, final int z) {
        // When nothing within 48 blocks counts as ground, floor itself is returned and the frame
        // is tried one block above it.
        final int top = cubes.skyTop(x, z);
        final int floor = top - 48;
        final var cursor = new class_2338.class_2339(x, top, z);
        // leaves, logs, air and dry replaceable blocks don't count as ground
        for (int y = top; y > floor; --y) {
            final var state = cubes.getBlockState(cursor.method_33098(y));
            if (state.method_26164(class_3481.field_15503) || state.method_26164(class_3481.field_15475)
                    || state.method_26215()) continue;
            if (state.method_45474() && state.method_26227().method_15769()) continue;
            return y;
        }
        return floor;
    }

    /// Whether the frame's footprint has a loaded, dry, sturdy floor with four free
    /// blocks above every column.
    private static boolean fits(
            final ServerCubeWorld cubes, final class_2338 foot, final class_2350 across, final class_2350 depth
    ) {
        final var level = cubes.level();
        for (int d = -1; d <= 2; ++d) {
            for (int w = -1; w <= 1; ++w) {
                final var column = foot.method_10079(across, d).method_10079(depth, w);
                final var floor = column.method_10074();
                final var floorState = cubes.getBlockState(floor);
                // A floor fails when it is unloaded, holds fluid or lacks a sturdy top face.
                if (!cubes.isLoaded(floor) || !floorState.method_26227().method_15769()
                        || !floorState.method_26206(level, floor, class_2350.field_11036)) {
                    return false;
                }
                for (int h = 0; h < 4; ++h) {
                    final var state = cubes.getBlockState(column.method_10086(h));
                    // Each clearance block must be air or a dry replaceable block.
                    if (!state.method_26215()
                            && (!state.method_45474() || !state.method_26227().method_15769())) return false;
                }
                // the block above the clearance must be loaded too
                if (!cubes.isLoaded(column.method_10086(4))) return false;
            }
        }
        return true;
    }

    /// Keeps the registry in step with portal blocks placed or removed in the Cubic level.
    public static void blockChanged(
            final class_3218 cubic, final class_2338 pos, final class_2680 old, final class_2680 now
    ) {
        final boolean was = old.method_27852(class_2246.field_10316);
        final boolean is = now.method_27852(class_2246.field_10316);
        // Only changes into or out of a portal block touch the registry.
        if (was == is) return;

        final var registry = Registry.of(cubic);
        if (is) {
            // A position must not change while it sits in the HashSet, so the result of
            // method_10062 is stored. Removal only needs an equal position.
            registry.add(pos.method_10062());
        } else {
            registry.remove(pos);
        }
    }

    /// Cubic's saved record of its own portal blocks, kept in the Cubic level's data storage.
    static final class Registry extends class_18 {
        private static final String NAME = "lordalix_cubic_portals";

        final Set<class_2338> portals = new HashSet<>();

        static Registry of(final class_3218 cubic) {
            // Returns the saved registry, or a new empty one when none is stored.
            return cubic.method_17983().method_17924(
                    new class_18.class_8645<>(Registry::new, Registry::load, null), Registry.NAME);
        }

        private static Registry load(final class_2487 tag, final class_7225.class_7874 lookup) {
            final var registry = new Registry();
            // stored as a flat list of x, y, z triples
            final int[] values = tag.method_10561("portals");
            // A trailing incomplete triple is ignored.
            for (int i = 0; i + 2 < values.length; i += 3) {
                registry.portals.add(new class_2338(values[i], values[i + 1], values[i + 2]));
            }
            return registry;
        }

        void add(final class_2338 portal) {
            // The data is marked for saving only when the set actually changed, so a duplicate add
            // causes no save.
            if (this.portals.add(portal)) this.method_80();
        }

        void remove(final class_2338 portal) {
            if (this.portals.remove(portal)) this.method_80();
        }

        @Override
        public class_2487 method_75(final class_2487 tag, final class_7225.class_7874 lookup) {
            // Writes three ints per portal in set order, and load() reads them back in the same x,
            // y, z grouping.
            final var values = new int[this.portals.size() * 3];
            int i = 0;
            for (final var portal : this.portals) {
                values[i++] = portal.method_10263();
                values[i++] = portal.method_10264();
                values[i++] = portal.method_10260();
            }
            tag.method_10539("portals", values);
            return tag;
        }
    }
}

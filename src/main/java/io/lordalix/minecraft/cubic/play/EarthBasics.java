package io.lordalix.minecraft.cubic.play;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_124;
import net.minecraft.class_1928;
import net.minecraft.class_1936;
import net.minecraft.class_2246;
import net.minecraft.class_2320;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_39;
import net.minecraft.class_5819;
import net.minecraft.class_8934;

/**
 * Basics for a fresh Earth player: sleeping in the Earth level passes the night for the
 * overworld too, and a bonus chest of starting supplies is placed beside the first arrival
 * when the world asked for one, or when no trees grow nearby.
 */
public final class EarthBasics {

    /** The file in the cubic folder that records where the bonus chest went, or "none". */
    private static final String BONUS_CHEST_MARK = "bonus_chest_placed";

    /** Blocks: how far around a fresh player counts as having trees near by. */
    private static final int WOOD_REACH = 192;

    private EarthBasics() {
    }

    /**
     * When a night is slept through in a cubic level, carries the new time and the end of
     * the rain over to the overworld, as the level's game rules allow.
     */
    public static void sleptThrough(class_1936 sleptIn, long newTime) {
        // Only cubic server levels are handled; any other level is left alone.
        if (!(sleptIn instanceof class_3218 level) || !Cubic.isCubic(level.method_27983())) {
            return;
        }
        class_3218 overworld = level.method_8503().method_30002();
        if (level.method_8450().method_8355(class_1928.field_19396)) {
            overworld.method_29199(newTime);
        }
        // Rain is cleared only when the overworld has it.
        if (level.method_8450().method_8355(class_1928.field_19406) && overworld.method_8419()) {
            overworld.method_14195(); // Clear the rain the sleep crossed.
        }
    }

    static void bonusChest(class_3218 level, Path cubicFolder, class_243 arrival, class_3222 player) {
        Path mark = cubicFolder.resolve(BONUS_CHEST_MARK);
        // Any mark, either a position or "none", means this world's choice is made, so the chest
        // is never placed twice.
        if (Files.exists(mark)) {
            return;
        }

        boolean asked = level.method_8503().method_27728().method_28057().method_28030();
        // The tree scan runs only when the world did not ask for a chest.
        boolean treeless = !asked && treeless(level, arrival);
        if (!asked && !treeless) {
            // No chest for this world; record that so the check is not repeated.
            mark(mark, "none");
            return;
        }

        // Nearest open, supported spot, ring by ring from two to six blocks out.
        class_2338 feet = class_2338.method_49638(arrival);
        class_2338 spot = null;
        search:
        for (int radius = 2; radius <= 6; radius++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue; // Each ring once.
                        }
                        class_2338 at = feet.method_10069(dx, dy, dz);
                        // The block below must pass the same support test the torches use.
                        if (open(level, at) && level.method_8320(at.method_10074())
                                .method_26206(level, at.method_10074(), class_2350.field_11036)) {
                            spot = at;
                            break search;
                        }
                    }
                }
            }
        }

        if (spot == null) {
            // No room here. The mark is left unset, so a later call can still place the chest.
            return;
        }

        class_5819 random = level.method_8409();
        level.method_8652(spot, class_2246.field_10034.method_9564(), 3);
        class_8934.method_54868(level, random, spot, class_39.field_850);
        // A torch goes only on a side that is open and supported; a side without room gets none.
        for (class_2350 side : class_2350.class_2353.field_11062) {
            class_2338 torch = spot.method_10093(side);
            if (open(level, torch) && level.method_8320(torch.method_10074())
                    .method_26206(level, torch.method_10074(), class_2350.field_11036)) {
                level.method_8652(torch, class_2246.field_10336.method_9564(), 3);
            }
        }
        // Written only after the chest stands, holding its position as text.
        mark(mark, spot.method_23854());

        // Only the treeless case is explained to the player; a chest the world asked for comes
        // without a message.
        if (treeless) {
            player.method_43496(class_2561.method_43470(
                    "No trees grow near here, so a chest of starting supplies stands beside you."
            ).method_27692(class_124.field_1054));
        }
    }

    /**
     * Samples every 8 blocks within a 192-block circle, about 1,800 of the 49 × 49 = 2,401 grid
     * points, and stops at the first wooded one. A generator that cannot tell counts as wooded, so
     * it gives no chest.
     */
    private static boolean treeless(class_3218 level, class_243 at) {
        if (!(CubicLevel.of(level) instanceof ServerCubeWorld cubes)
                || !(cubes.generator() instanceof SurfaceGenerator surface)) {
            // Only a surface generator can tell where trees grow.
            return false;
        }
        int x0 = (int) Math.floor(at.field_1352);
        int z0 = (int) Math.floor(at.field_1350);
        for (int dz = -WOOD_REACH; dz <= WOOD_REACH; dz += 8) {
            for (int dx = -WOOD_REACH; dx <= WOOD_REACH; dx += 8) {
                if (dx * dx + dz * dz <= WOOD_REACH * WOOD_REACH && surface.wooded(x0 + dx, z0 + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates the folder if needed. A failed write is only logged, so the next call finds no mark
     * and decides again.
     */
    private static void mark(Path mark, String text) {
        try {
            Files.createDirectories(mark.getParent());
            Files.writeString(mark, text + "\n");
        } catch (IOException failure) {
            LordaLixMod.LOGGER.warn("Could not record the Earth bonus chest", failure);
        }
    }

    /** Free to build in: a replaceable block that is no tall plant, no fluid, and air above. */
    private static boolean open(class_3218 level, class_2338 at) {
        class_2680 state = level.method_8320(at);
        return state.method_45474() && !(state.method_26204() instanceof class_2320)
                && level.method_8316(at).method_15769()
                && level.method_8320(at.method_10084()).method_26215();
    }
}

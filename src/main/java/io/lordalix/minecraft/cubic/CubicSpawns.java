/*
 * Adds spawn placement checks for the cubic dimension. placements passes one rule for field_6108,
 * plus a shared water-surface rule for six other entity types, to a caller-supplied Rules sink.
 * Each rule answers false in levels without a cube world.
 */
package io.lordalix.minecraft.cubic;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1317;
import net.minecraft.class_1420;
import net.minecraft.class_1480;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3486;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

/**
 * Extra spawn placements for the cubic dimension.
 */
public final class CubicSpawns {
    private CubicSpawns() {
    }

    /** Contributes the placement rules. */
    public static void placements(Rules rules) {
        // How these rules combine with rules already registered for a type is up to the Rules
        // implementation.
        rules.or(class_1299.field_6108, CubicSpawns::bat);
        surfaceWater(rules, class_1299.field_6070);
        surfaceWater(rules, class_1299.field_6073);
        surfaceWater(rules, class_1299.field_6062);
        surfaceWater(rules, class_1299.field_6111);
        surfaceWater(rules, class_1299.field_6114);
        surfaceWater(rules, class_1299.field_6087);
    }

    private static <T extends class_1480> void surfaceWater(Rules rules, class_1299<T> type) {
        rules.or(type, CubicSpawns::nearWaterTop);
    }

    /** Below the generator's surface, dark enough, and on half the rolls. */
    private static boolean bat(
        class_1299<class_1420> type, class_5425 level, class_3730 reason, class_2338 pos, class_5819 random
    ) {
        // Only server cube worlds qualify, because the height comes from their generator's
        // surfaceY; any other level reaches the final false.
        if (CubicLevel.of(level.method_8410()) instanceof ServerCubeWorld cubeWorld) {
            return pos.method_10264() < cubeWorld.generator().surfaceY(pos.method_10263(), pos.method_10260())
                && !random.method_43056()
                && level.method_22339(pos) <= random.method_43048(4)
                && class_1308.method_20636(type, level, reason, pos, random);
        }
        return false;
    }

    /** In water, with the water's top within 14 blocks above. */
    private static <T extends class_1480> boolean nearWaterTop(
        class_1299<T> type, class_5425 level, class_3730 reason, class_2338 pos, class_5819 random
    ) {
        // Any cube world qualifies here, client or server, unlike the bat rule.
        if (!(CubicLevel.of(level.method_8410()) != null)) return false;
        // The fluid one block below must carry the water tag, and the block one above must be
        // field_10382.
        if (!level.method_8316(pos.method_10074()).method_15767(class_3486.field_15517)
            || !level.method_8320(pos.method_10084()).method_27852(class_2246.field_10382)) return false;

        // Walks up from two blocks above; the first fluid without the water tag ends the search.
        // With water through dy 5 and none at dy 6 the rule passes, and water all the way through
        // dy 14 fails.
        for (int dy = 2; dy <= 14; dy++) {
            if (!level.method_8316(pos.method_10086(dy)).method_15767(class_3486.field_15517)) return true;
        }
        return false;
    }

    /** Adds per-type placement rules. */
    public interface Rules {
        <T extends class_1297> void or(class_1299<T> type, class_1317.class_4306<T> rule);
    }
}

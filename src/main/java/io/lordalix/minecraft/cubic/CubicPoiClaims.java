package io.lordalix.minecraft.cubic;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_4076;
import net.minecraft.class_4140;
import net.minecraft.class_4153;
import net.minecraft.class_4208;

public final class CubicPoiClaims {
    private CubicPoiClaims() {}

    /**
     * These four memory slots are the only claims that are re-reserved.
     */
    private static final List<class_4140<class_4208>> CLAIMS = List.of(
        class_4140.field_18438,
        class_4140.field_18439,
        class_4140.field_25160,
        class_4140.field_18440
    );
    // Distance in blocks around a cube within which villagers are considered.
    private static final int REACH = 64;

    // Villagers near a cube re-reserve the remembered points of interest that
    // lie inside it.
    static void reclaim(class_3218 level, class_4076 cube) {
        // Cubes the level rejects by this Y are skipped before any entity search.
        if (!level.method_31601(cube.method_19528())) return;
        // The cube's box is grown by REACH on every side, so villagers up to 64 blocks outside the
        // cube are found.
        class_238 around = new class_238(cube.method_19527(), cube.method_19528(), cube.method_19529(),
            cube.method_19530() + 1, cube.method_19531() + 1, cube.method_19532() + 1).method_1014(REACH);
        for (class_1646 villager : level.method_18467(class_1646.class, around)) {
            reclaim(level, villager, cube.method_18694());
        }
    }

    /** A villager joining a cubic level re-reserves all of its remembered points of interest. */
    public static void join(class_1297 entity, class_1937 joined) {
        if (entity instanceof class_1646 villager && joined instanceof class_3218 level
            && CubicLevel.of(level) instanceof ServerCubeWorld) {
            // Long.MIN_VALUE is the "any cube" sentinel, so a cube whose key really is
            // Long.MIN_VALUE cannot be targeted on its own.
            reclaim(level, villager, Long.MIN_VALUE);
        }
    }

    // onlyCube limits the claims to one cube; Long.MIN_VALUE means any cube.
    private static void reclaim(class_3218 level, class_1646 villager, long onlyCube) {
        class_4153 pois = level.method_19494();
        for (class_4140<class_4208> slot : CLAIMS) {
            class_4208 claim = villager.method_18868().method_46873(slot).orElse(null);
            // Claims remembered in another dimension are left alone.
            if (claim == null || claim.comp_2207() != level.method_27983()) continue;
            class_2338 at = claim.comp_2208();
            if (!level.method_31601(at.method_10264())
                || onlyCube != Long.MIN_VALUE && class_4076.method_33706(at) != onlyCube) continue;
            // This reserves one point of interest, and only the one at exactly the remembered
            // position.
            pois.method_19126(poi -> true, (poi, pos) -> pos.equals(at), at, 1);
        }
    }
}

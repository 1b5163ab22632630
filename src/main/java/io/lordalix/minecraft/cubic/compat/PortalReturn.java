package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.platform.Platform;

import javax.annotation.Nullable;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_5454;

/**
 * Returns entities to the portal in the {@link Cubic#LEVEL Earth}
 * dimension they left through, remembered in their persistent data.
 */
public final class PortalReturn {
    /**
     * Key in the entity's persistent data holding the Earth portal's position.
     */
    public static final String AETHER_RETURN = "lordalix:aether_return";

    /** The Aether's dimension, pinned by id so this mod needs no Aether classes. */
    private static final class_2960 AETHER = class_2960.method_60655(
            "aether", "the_aether");

    private PortalReturn() {}

    /**
     * If {@code entity} is in the Aether, heading for the overworld, and
     * remembers an Earth portal, sends it back beside that portal on the
     * server's next task instead. True when it took over the trip.
     */
    public static boolean fallFromAether(class_1297 entity, class_5321<class_1937> dimension) {
        // Only server levels; the client never takes over the trip.
        if (!(entity.method_37908() instanceof class_3218 level)) return false;
        if (dimension != class_1937.field_25179
                || !level.method_27983().method_29177().equals(AETHER)) return false;
        class_2487 data = Platform.INSTANCE.persistentData(entity);
        // With nothing remembered, false leaves the normal trip alone.
        if (!data.method_10545(AETHER_RETURN)) return false;
        // Deferred; skipped if the entity is gone or has changed level meanwhile.
        level.method_8503().execute(() -> {
            if (entity.method_31481() || entity.method_37908() != level) return;
            class_5454 back = back(AETHER_RETURN, level, entity);
            // If back gives null the entity stays put, though this method has already answered
            // true.
            if (back != null) entity.method_5731(back);
        });
        return true;
    }

    /** Remembers under {@code key} the portal an entity leaves the Earth
     * through; false, remembering nothing, outside the Earth. */
    public static boolean rememberIfEarth(String key, class_3218 level, class_1297 entity, class_2338 portal) {
        if (!Cubic.isCubic(level.method_27983())) return false;
        // Overwrites any portal remembered earlier under the same key.
        Platform.INSTANCE.persistentData(entity).method_10566(key, class_2512.method_10692(portal));
        return true;
    }

    /**
     * Completes the trip {@link #rememberIfEarth} started: forgets the
     * remembered Earth portal and turns it into a {@code TeleportTransition}
     * to a spot {@link #beside} it, keeping the entity's rotation.
     * {@code null} when nothing was remembered or the Earth isn't there.
     */
    @Nullable
    public static class_5454 back(String key, class_3218 level, class_1297 entity) {
        class_2487 data = Platform.INSTANCE.persistentData(entity);
        if (!data.method_10545(key)) return null;
        class_3218 earth = level.method_8503().method_3847(Cubic.LEVEL);
        // Read before the key is removed below.
        class_2338 portal = class_2512.method_10691(data, key).orElse(null);
        // Removed even when no transition follows, so a failed return is not tried again.
        data.method_10551(key);
        if (earth == null || portal == null
                || !(CubicLevel.of(earth) instanceof ServerCubeWorld cubes)) return null;
        // Load the cubes around the portal before looking for a spot beside it.
        cubes.loadAround(portal);
        return new class_5454(earth, class_243.method_24955(beside(earth, portal)),
                class_243.field_1353, entity.method_36454(), entity.method_36455(),
                class_5454.field_52246);
    }

    /**
     * A spot to stand beside the portal: searched in square rings out to
     * 4 blocks, from one block up to one block down, for a solid block
     * underfoot, room for feet and head, and no portal block at the feet.
     * Falls back to the block above the portal.
     */
    static class_2338 beside(class_3218 earth, class_2338 portal) {
        // Ring r holds 8r columns: 8, 16, 24 and 32, so at most 80 columns and 240 spots.
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring's border; inner cells were tried at smaller r.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Within a column the spot one block up is preferred, then level, then one
                    // down.
                    for (int dy = 1; dy >= -1; dy--) {
                        class_2338 feet = portal.method_10069(dx, dy, dz);
                        if (earth.method_8320(feet.method_10074()).method_51367()
                                && earth.method_8320(feet).method_26220(earth, feet).method_1110()
                                && earth.method_8320(feet.method_10084()).method_26220(earth, feet.method_10084()).method_1110()
                                && !earth.method_8320(feet).method_27852(earth.method_8320(portal).method_26204())) {
                            return feet;
                        }
                    }
                }
            }
        }
        // Not checked for room or footing.
        return portal.method_10084();
    }
}

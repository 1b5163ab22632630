package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client-side compatibility for the Earth world: pauses Distant Horizons while in
 * a cubic dimension, tells the player once, and keeps the map data ticking.
 */
public final class CubicCompat {
    private static final boolean DH = CubicMaps.loaded("distanthorizons");

    /** Whether we're currently in a cubic dimension. */
    private static boolean inCubic;

    /** Distant Horizons is in the right rendering state — or we have nothing to change. */
    private static boolean dhSettled = true;

    /** Whether the player has been told about Distant Horizons. */
    private static boolean toldAboutDh;

    private CubicCompat() {}

    /** Runs each client tick. */
    public static void tick() {
        class_310 minecraft = class_310.method_1551();
        var level = minecraft.field_1687;
        boolean now = level != null && Cubic.isCubic(level.method_27983());
        if (now != inCubic) {
            inCubic = now;
            // Every dimension change needs Distant Horizons updated again. Without it there is
            // nothing to change, so it counts as settled at once.
            dhSettled = !DH;
            if (!now) {
                CubicMaps.leave();
            }
        }
        // Retried until Distant Horizons' API can be reached.
        if (!dhSettled) {
            dhSettled = DhCompat.update(now);
            // Sent at most once, since nothing here resets toldAboutDh. It waits for the update to
            // settle so paused() gives the outcome, and for a player to exist.
            if (dhSettled && now && !toldAboutDh && minecraft.field_1724 != null) {
                toldAboutDh = true;
                minecraft.field_1724.method_7353(class_2561.method_43470(DhCompat.paused()
                        ? "Distant Horizons is paused in the Earth world, which draws its own distant terrain. It runs as usual in other dimensions."
                        : "This Distant Horizons version can't be paused automatically. Turn its rendering off while you're in the Earth world, which draws its own distant terrain.")
                        .method_27692(class_124.field_1080), false);
            }
        }
        // Map data ticks every tick, whatever the Distant Horizons state.
        ClientCubeWorld world = ClientCubeWorld.current();
        if (world != null) {
            CubicMaps.tick(world);
        }
    }

    /** Leaving the server: drop the map data and resume Distant Horizons. */
    public static void logout() {
        inCubic = false;
        CubicMaps.leave();
        if (DH) {
            // A false result, meaning the configs are not ready, leaves dhSettled false, so tick
            // keeps retrying the resume.
            dhSettled = DhCompat.update(false);
        }
    }
}

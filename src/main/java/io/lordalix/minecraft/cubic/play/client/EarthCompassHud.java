package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.jet.JetHud;
import io.lordalix.minecraft.cubic.mixin.GuiOverlayAccess;
import io.lordalix.minecraft.cubic.play.EarthCompass;
import io.lordalix.minecraft.cubic.play.EarthRules;

import javax.annotation.Nullable;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4208;
import net.minecraft.class_746;
import net.minecraft.class_9334;

/**
 * Shows the way to the held compass's target on the action bar, as a distance — unless the jet's
 * line is showing or another message holds the bar.
 */
public final class EarthCompassHud {
    private EarthCompassHud() {
    }

    private static int ticks;
    /**
     * The last line this class put on the bar. It is compared by identity to tell this class's own
     * message from any other.
     */
    private static @Nullable class_2561 shown;

    /** While set, the compass line stays silent. */
    private static boolean round;

    static void round(boolean on) {
        round = on;
    }

    /** Whether the compass line is silenced. */
    public static boolean inRound() {
        return round;
    }

    /** Resets the state on leaving a world. */
    public static void loggedOut() {
        round = false;
        // Cleared so a message in the next world is not mistaken for this class's own.
        shown = null;
    }

    /** Updates the line every tenth tick. */
    public static void tick() {
        ticks++;
        // The line updates on ticks 10, 20, 30 and so on.
        if (ticks % 10 != 0) {
            return;
        }

        var minecraft = class_310.method_1551();
        var player = minecraft.field_1724;
        if (player == null || JetHud.showing()) {
            // No player, or the jet's line owns the bar.
            return;
        }

        var line = line(player);
        if (line == null) {
            return;
        }

        var hud = (GuiOverlayAccess) minecraft.field_1705;
        // While the bar is still showing a message that was not set here, it is left alone. The
        // message set here at the last update is replaced.
        if (hud.lordalix$overlayTime() > 0 && hud.lordalix$overlay() != shown) {
            // Something else is on the bar — yield.
            return;
        }

        minecraft.field_1705.method_1758(line, false);
        // Records the exact instance handed to the bar; a new one is built on each update.
        shown = line;
    }

    /** The instruction the held compass gives, or {@code null}: no compass, or no grid to measure one against. */
    public static @Nullable class_2561 line(class_746 player) {
        // While silenced, this returns null for every caller, not only tick.
        if (round) {
            return null;
        }

        var held = held(player);
        if (held == null) {
            return null;
        }

        var grid = grid();
        if (grid == null) {
            return null;
        }

        var here = grid.geographic(player.method_23317(), player.method_23321());

        // The target stored on the compass, else the death, lodestone or spawn position it points at.
        GeoPoint to;
        class_2561 name;
        var target = EarthCompass.target(held);
        if (target != null) {
            // A stored target wins over the position the compass itself points at.
            to = new GeoPoint(target.method_10574("lat"), target.method_10574("lon"));
            name = class_2561.method_43470(EarthCompass.label(target.method_10558("name"), to.latitude(), to.longitude()));
        } else {
            var spot = position(player, held);
            if (spot == null) {
                return null;
            }

            // The 0.5 offsets measure to the block's centre.
            to = grid.geographic(spot.method_10263() + 0.5, spot.method_10260() + 0.5);
            name = class_2561.method_43471(held.method_31574(class_1802.field_38747) ? "lordalix.compass.death"
                    : held.method_57826(class_9334.field_49614) ? "lordalix.compass.lodestone"
                    : "lordalix.compass.spawn");
        }

        var km = EarthRules.kilometers(here.latitude(), here.longitude(), to.latitude(), to.longitude());

        // Under 0.02 km (20 metres), the "there" text is shown in place of a distance.
        return class_2561.method_43469("lordalix.compass.line", new Object[]{name,
                km < 0.02 ? class_2561.method_43471("lordalix.compass.there")
                        : class_2561.method_43470(EarthCompass.distance(km))});
    }

    /** The block the held compass points at, or {@code null} when its death or lodestone target lies in another level. */
    private static @Nullable class_2338 position(class_746 player, class_1799 held) {
        // Only a death in the level the player is in.
        if (held.method_31574(class_1802.field_38747)) {
            // Only a death in the player's current level counts; otherwise this returns null and
            // no line is shown.
            return player.method_43122()
                    .filter(death -> death.comp_2207() == player.method_37908().method_27983())
                    .map(class_4208::comp_2208).orElse(null);
        }

        var lodestone = held.method_57824(class_9334.field_49614);
        if (lodestone != null) {
            return lodestone.comp_2402()
                    .filter(target -> target.comp_2207() == player.method_37908().method_27983())
                    .map(class_4208::comp_2208).orElse(null);
        }

        return player.field_17892.method_43126();
    }

    /** The compass or recovery compass in either hand. */
    private static @Nullable class_1799 held(class_746 player) {
        // Hands are checked in declaration order, and the first compass or recovery compass found
        // wins.
        for (var hand : class_1268.values()) {
            var stack = player.method_5998(hand);
            if (stack.method_31574(class_1802.field_8251) || stack.method_31574(class_1802.field_38747)) {
                return stack;
            }
        }

        return null;
    }

    /** The grid measured against — the world's own metres per block, or {@code null} until the far
     * tile set has set it. */
    static @Nullable MercatorGrid grid() {
        var world = ClientCubeWorld.current();
        var metresPerBlock = world == null ? 0 : world.far().metresPerBlock();
        // A new grid is built on each call. No world, or zero metres per block, means no line.
        return metresPerBlock > 0 ? new MercatorGrid(metresPerBlock) : null;
    }

    /** The target stored on a held compass, or else the first one stored on a compass in the inventory,
     * or {@code null}. */
    static @Nullable GeoPoint carriedTarget(class_746 player) {
        // A held compass takes precedence even when it stores no target. The result is then null
        // and the inventory is not searched.
        var held = held(player);
        if (held != null) {
            var target = EarthCompass.target(held);
            return target == null ? null : new GeoPoint(target.method_10574("lat"), target.method_10574("lon"));
        }

        var inventory = player.method_31548();
        for (var slot = 0; slot < inventory.method_5439(); slot++) {
            // The inventory scan looks only at plain compasses, not recovery compasses.
            var target = inventory.method_5438(slot).method_31574(class_1802.field_8251)
                    ? EarthCompass.target(inventory.method_5438(slot)) : null;
            if (target != null) {
                return new GeoPoint(target.method_10574("lat"), target.method_10574("lon"));
            }
        }

        return null;
    }
}

package io.lordalix.minecraft.cubic.portal;

import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicEvents;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5454;

/// Tracks which players have the Cubic world as home and sends them back there when
/// they respawn.
public final class CubicTravel {
    private CubicTravel() {
    }

    /// a player has changed level: the overworld clears their Cubic home, entering or
    /// leaving Cubic sets it
    public static void changedDimension(
            final class_3222 player, final class_5321<class_1937> from, final class_5321<class_1937> to
    ) {
        // A move between two other levels leaves the tag unchanged. Going from Cubic into the
        // nether keeps Cubic as home.
        if (to == class_1937.field_25179) {
            player.method_5738(CubicPortals.HOME_TAG);
        } else if (Cubic.isCubic(to) || Cubic.isCubic(from)) {
            player.method_5780(CubicPortals.HOME_TAG);
        }
    }

    /// a personal respawn point wins where one is set; otherwise home is Cubic too
    public static class_5454 home(final class_3222 player, final class_5454 transition) {
        if (!CubicPortals.livesInCubic(player)) return transition;
        // The transition is kept when it is already bound for Cubic, or when a respawn point is
        // set and comp_2825 is false.
        if (Cubic.isCubic(transition.comp_2820().method_27983())) return transition;
        if (player.method_26280() != null && !transition.comp_2825()) return transition;

        final var cubic = CubicPortals.cubicLevel(player.method_51469());
        if (cubic == null || !(CubicLevel.of(cubic) instanceof final ServerCubeWorld cubes)) return transition;

        // Retargets to Cubic's arrival point, carrying comp_2823, comp_2825 and comp_2864 over
        // from the original transition.
        return new class_5454(
                cubic, CubicEvents.arrival(cubes), class_243.field_1353, transition.comp_2823(), 0.0f,
                transition.comp_2825(), transition.comp_2864());
    }
}

package io.lordalix.minecraft.cubic.jet;

import io.lordalix.minecraft.cubic.play.client.EarthCompassHud;

import javax.annotation.Nullable;

import net.minecraft.class_1690;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_746;

/**
 * Action bar lines in the cube worlds for gliding in or towards the jet stream and for
 * riding an ocean current in a boat.
 */
public final class JetHud {
    /** Counts client ticks; the bar is refreshed on every tenth. */
    private static int ticks;
    /** Whether the bar currently shows one of these lines. */
    private static boolean showing;

    private JetHud() {
    }

    /** Height from which a climbing glider is told where the jet stream starts. */
    public static final int HINT_FROM = 8000;

    public static void tick() {
        // At 20 ticks a second the line updates twice a second.
        if (++ticks % 10 != 0) {
            return;
        }
        // Cleared before every check, so it stays false whenever nothing is sent.
        showing = false;
        var player = class_310.method_1551().field_1724;
        // Cube worlds only.
        if (player == null || !JetStream.inCubic(player)) {
            return;
        }
        class_2561 message = null;
        if (player.method_6128()) {
            // The velocity per tick times 20 gives the blocks per second shown; the vertical
            // velocity serves as the climb.
            message = message(player.method_23318(), player.method_18798().method_37267() * 20, player.method_18798().field_1351, player.method_36454());
        } else if (player.method_5854() instanceof class_1690 boat && boat.method_5642() == player
                && OceanCurrent.atSea(boat)) {
            message = current(CurrentRide.state(), boat.method_18798().method_37267() * 20, boat.method_36454());
        }
        if (message == null) {
            return;
        }
        showing = true;
        var compass = EarthCompassHud.line(player);
        // When there is a compass line, the two are joined by a dot.
        class_310.method_1551().field_1705.method_1758(compass == null ? message
                : class_2561.method_43473().method_10852(message).method_27693("  \u00b7  ").method_10852(compass), false);
    }

    /** Whether the bar's last line came from here. */
    public static boolean showing() {
        return showing;
    }

    /** The glider's line for its height, speed and climb, or null. */
    static class_2561 message(double y, double speed, double climb, float yaw) {
        // Checked in order: inside the stream, then leaving it fast below the floor, then climbing
        // between HINT_FROM and FLOOR.
        if (y >= JetStream.FLOOR) {
            return class_2561.method_48322("lordalix.jet.riding", "Jet stream: %s blocks/s heading %s",
                    String.format("%,d", Math.round(speed)), heading(yaw));
        }
        // A glider above 100 blocks/s below the floor is still shedding the stream's speed.
        if (speed > 100) {
            return class_2561.method_48322("lordalix.jet.leaving",
                    "Out of the jet stream: slowing down, %s blocks/s", String.format("%,d", Math.round(speed)));
        }
        if (y >= HINT_FROM && climb > 0) {
            return class_2561.method_48322("lordalix.jet.hint",
                    "The jet stream blows above Y %s. Keep climbing to catch it.", String.format("%,d", JetStream.FLOOR));
        }
        return null;
    }

    /** The boat's line for the state of the ride, or null. */
    @Nullable
    static class_2561 current(CurrentRide.State state, double speed, float yaw) {
        return switch (state) {
            case RIDING -> class_2561.method_48322("lordalix.current.riding", "Ocean current: %s blocks/s heading %s",
                    String.format("%,d", Math.round(speed)), heading(yaw));
            case SLOWING -> class_2561.method_48322("lordalix.current.leaving",
                    "Out of the current: slowing down, %s blocks/s", String.format("%,d", Math.round(speed)));
            case OPEN -> class_2561.method_48321("lordalix.current.hint",
                    "An ocean current runs here. Sprint and paddle forward to ride it.");
            // NONE gives no line, so tick() leaves the bar alone and showing() reads false.
            case NONE -> null;
        };
    }

    private static final String[] HEADINGS = {"south", "south-west", "west", "north-west",
            "north", "north-east", "east", "south-east"};

    private static class_2561 heading(float yaw) {
        // Index 0 is yaw 0, and each next entry is 45 degrees further; adding half a sector rounds
        // to the nearest one. & 7 folds negative indexes into the table, so -2 gives 6, east.
        String word = HEADINGS[class_3532.method_15375(class_3532.method_15393(yaw) / 45 + 0.5F) & 7];
        return class_2561.method_48321("lordalix.jet.heading." + word, word);
    }
}

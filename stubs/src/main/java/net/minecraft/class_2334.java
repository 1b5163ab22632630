// Stand-in for Minecraft's end portal block (intermediary class_2334): sends an entity to the End's spawn platform, or back
// from the End to the overworld spawn (a player to its respawn point).
package net.minecraft;

import java.util.Optional;

public class class_2334 extends class_2248 implements class_9797 {
    public class_2334(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }

    @Override
    public class_5454 method_60770(class_3218 world, class_1297 entity, class_2338 pos) {
        class_5321<class_1937> key = world.method_27983() == class_1937.field_25181 ? class_1937.field_25179 : class_1937.field_25181;
        class_3218 destination = world.method_8503().method_3847(key);
        if (destination == null) {
            return null;
        }
        boolean toEnd = key == class_1937.field_25181;
        class_2338 spawn = toEnd ? new class_2338(100, 50, 0) : destination.method_43126();
        class_243 at = class_243.method_24955(spawn);
        float yaw = entity.method_36454();
        if (toEnd) {
            // No obsidian platform is built here; the game creates the End spawn platform before
            // an entity arrives.
            yaw = 90.0F;
            if (entity instanceof class_3222) {
                at = at.method_1031(0.0, -1.0, 0.0);
            }
        } else if (entity instanceof class_3222 player) {
            Optional<class_3222.class_9773> respawn = player.method_26280() == null ? Optional.empty()
                    : class_3222.method_60588(destination, player.method_26280(), 0.0F, false, true);
            if (respawn.isPresent()) {
                return new class_5454(destination, respawn.get().comp_2811(), class_243.field_1353, respawn.get().comp_2812(),
                        0.0F, class_5454.field_52246);
            }
        }
        return new class_5454(destination, at, entity.method_18798(), yaw, entity.method_36455(), class_5454.field_52246);
    }
}

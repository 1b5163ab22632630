// Stand-in for Minecraft's nether portal block (intermediary class_2423): a block with its state properties that sends an
// entity between the overworld and the nether, to the spot scaled by the worlds' coordinate scales.
package net.minecraft;

public class class_2423 extends class_2248 implements class_9797 {
    public static final class_2754<class_2350.class_2351> field_11310 = class_2754.method_11849("axis", class_2350.class_2351.class,
            class_2350.class_2351.field_11048, class_2350.class_2351.field_11051);

    public class_2423(String id, Kind kind, int luminance, Object... propertiesAndDefaults) {
        super(id, kind, luminance, propertiesAndDefaults);
    }

    /** The exit is the scaled spot itself, clamped to the border (vanilla finds or builds a portal near it). */
    @Override
    public class_5454 method_60770(class_3218 world, class_1297 entity, class_2338 pos) {
        class_5321<class_1937> key = world.method_27983() == class_1937.field_25180 ? class_1937.field_25179 : class_1937.field_25180;
        class_3218 destination = world.method_8503().method_3847(key);
        // Null comes back only when the target world is missing, while vanilla also returns null
        // when it can neither find nor build a portal there.
        if (destination == null) {
            return null;
        }
        double scale = class_2874.method_31109(world.method_8597(), destination.method_8597());
        class_2338 exit = destination.method_8621().method_39538(entity.method_23317() * scale, entity.method_23318(),
                entity.method_23321() * scale);
        return method_60777(entity, pos, new class_5459.class_5460(exit, 1, 2), destination, class_5454.field_52246);
    }

    /** Arrives at the exit rectangle's bottom corner, keeping the entity's motion and facing. */
    private static class_5454 method_60777(class_1297 entity, class_2338 pos, class_5459.class_5460 exit, class_3218 world,
            class_5454.class_9823 after) {
        class_243 at = class_243.method_24955(exit.field_25936);
        return new class_5454(world, at, entity.method_18798(), entity.method_36454(), entity.method_36455(), after);
    }
}

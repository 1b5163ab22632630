// Stand-in for Minecraft's mob (intermediary class_1308): a living entity.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    /** Whether a mob may spawn standing here: the block below blocks movement. */
    public static boolean method_20636(class_1299<? extends class_1308> type, class_1936 world, class_3730 reason,
            class_2338 pos, class_5819 random) {
        // Vanilla also always allows spawner spawns and asks the block whether it allows spawning.
        return world.method_8320(pos.method_10074()).method_51367();
    }

    protected class_1308(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
}

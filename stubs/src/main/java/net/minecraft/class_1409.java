// Stand-in for Minecraft's ground path navigation (intermediary class_1409): paths for walking mobs, aimed at the ground
// under or above the target.
package net.minecraft;

public class class_1409 extends class_1408 {
    public class_1409(class_1308 mob, class_1937 level) {
        super(mob, level);
    }

    /** Aims at the first standing spot: down through air onto the ground, or up out of solid blocks. */
    @Override
    public class_11 method_6348(class_2338 pos, int accuracy) {
        if (!field_6677.method_22340(pos)) {
            return null;
        }
        if (field_6677.method_8320(pos).method_26215()) {
            class_2338 below = pos.method_10074();
            while (below.method_10264() > field_6677.method_31607() && field_6677.method_8320(below).method_26215()) {
                below = below.method_10074();
            }
            if (below.method_10264() > field_6677.method_31607()) {
                return super.method_6348(below.method_10084(), accuracy);
            }
            while (below.method_10264() < field_6677.method_31600() && field_6677.method_8320(below).method_26215()) {
                below = below.method_10084();
            }
            pos = below;
        }
        if (!field_6677.method_8320(pos).method_51367()) {
            return super.method_6348(pos, accuracy);
        }
        class_2338 above = pos.method_10084();
        while (above.method_10264() < field_6677.method_31600() && field_6677.method_8320(above).method_51367()) {
            above = above.method_10084();
        }
        return super.method_6348(above, accuracy);
    }
}

// Stand-in for Minecraft's huge mushroom feature (intermediary class_4625): checks where a huge mushroom fits; placing the
// stem and cap is vanilla logic and not rebuilt.
package net.minecraft;

public abstract class class_4625 extends class_3031<class_4635> {
    /** Whether a mushroom of that height fits: inside the build height, on dirt, with air where it grows. */
    protected boolean method_23374(class_1936 world, class_2338 pos, int height, class_2338.class_2339 at, class_4635 config) {
        int y = pos.method_10264();
        if (y < world.method_31607() + 1 || y + height + 1 >= world.method_31600()) {
            return false;
        }
        if (!world.method_8320(pos.method_10074()).method_26164(class_3481.field_29822)) {
            return false;
        }
        for (int dy = 0; dy <= height; dy++) {
            // The cap radius here is 0 on every layer below the top and foliageRadius only on the
            // top layer; vanilla asks the subclass for a cap size on each layer.
            int radius = dy < height ? 0 : config.foliageRadius;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2680 state = world.method_8320(at.method_10103(pos.method_10263() + dx, y + dy, pos.method_10260() + dz));
                    if (!state.method_26215() && !state.method_26164(class_3481.field_15503)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}

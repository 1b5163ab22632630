// Stand-in for Minecraft's dimension type (intermediary class_2874): height range, coordinate scale, sky and ceiling.
package net.minecraft;

import java.nio.file.Path;

public record class_2874(int comp_651, int comp_652, double comp_647, boolean comp_643, boolean comp_644) {
    public static double method_31109(class_2874 from, class_2874 to) {
        return from.comp_647 / to.comp_647;
    }

    /** Where a world's own files go: the world folder for the overworld, DIM-1 and DIM1, else dimensions/ns/path. */
    public static Path method_12488(class_5321<class_1937> world, Path root) {
        if (world == class_1937.field_25179) return root;
        if (world == class_1937.field_25181) return root.resolve("DIM1");
        if (world == class_1937.field_25180) return root.resolve("DIM-1");
        return root.resolve("dimensions").resolve(world.method_29177().method_12836())
                .resolve(world.method_29177().method_12832());
    }
}

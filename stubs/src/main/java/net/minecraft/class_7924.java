// Stand-in for Minecraft's registry keys (intermediary class_7924): the keys of the registries the mod reads.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1937>> field_41223 = key("dimension");
    public static final class_5321<class_2378<class_5363>> field_41224 = key("dimension");
    public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome");
    public static final class_5321<class_2378<class_6910>> field_41240 = key("worldgen/density_function");
    public static final class_5321<class_2378<class_5216.class_5487>> field_41244 = key("worldgen/noise");
    public static final class_5321<class_2378<class_3195>> field_41246 = key("worldgen/structure");
    public static final class_5321<class_2378<class_7059>> field_41248 = key("worldgen/structure_set");
    public static final class_5321<class_2378<class_7145>> field_41250 = key("worldgen/world_preset");

    private class_7924() {
    }

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.method_29180(class_2960.method_60656(path));
    }
}

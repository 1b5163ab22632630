// Stand-in for Minecraft's noise parameter keys (intermediary class_6731): the cave noise keys, and noise making from a key.
package net.minecraft;

public final class class_6731 {
    public static final class_5321<class_5216.class_5487> field_35367 = key("noodle");
    public static final class_5321<class_5216.class_5487> field_35368 = key("noodle_thickness");
    public static final class_5321<class_5216.class_5487> field_35369 = key("noodle_ridge_a");
    public static final class_5321<class_5216.class_5487> field_35370 = key("noodle_ridge_b");
    public static final class_5321<class_5216.class_5487> field_35413 = key("cave_layer");
    public static final class_5321<class_5216.class_5487> field_35414 = key("cave_cheese");

    private class_6731() {
    }

    private static class_5321<class_5216.class_5487> key(String path) {
        return class_5321.method_29179(class_7924.field_41244, class_2960.method_60656(path));
    }

    /** A noise for the key's parameters, seeded from the splitter and the key's id. */
    public static class_5216 method_41127(class_7871<class_5216.class_5487> noises, class_6574 random,
            class_5321<class_5216.class_5487> key) {
        class_5216.class_5487 parameters = noises.method_46747(key).comp_349();
        return class_5216.method_39123(random.method_38995(key.method_29177().toString()), parameters);
    }
}

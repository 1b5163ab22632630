// Stand-in for Minecraft's biome tags (intermediary class_6908): the overworld biomes and an ocean monument's surroundings.
package net.minecraft;

public final class class_6908 {
    public static final class_6862<class_1959> field_36509 = tag("required_ocean_monument_surrounding");
    public static final class_6862<class_1959> field_37393 = tag("is_overworld");

    private class_6908() {
    }

    private static class_6862<class_1959> tag(String path) {
        return class_6862.method_40092(class_7924.field_41236, class_2960.method_60656(path));
    }
}

// Stand-in for Minecraft's BiomeColors (intermediary class_1163): grass, foliage and water colours from the world's biome at a position.
package net.minecraft;

public final class class_1163 {
    public static final class_6539 field_5664 = class_1163::method_23790;

    private class_1163() {
    }

    private static int method_23790(class_1959 biome, double x, double z) {
        return biome.method_8687();
    }
}

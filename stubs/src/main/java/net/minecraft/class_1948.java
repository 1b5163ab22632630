// Stand-in for Minecraft's natural mob spawning (intermediary class_1948): vanilla mob spawning is not rebuilt; it spawns nothing.
package net.minecraft;

public final class class_1948 {
    private class_1948() {
    }

    public static void method_8661(class_5425 world, class_6880<class_1959> biome, class_1923 chunk, class_5819 random) {
    }
}

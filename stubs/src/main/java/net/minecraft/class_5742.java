// Stand-in for Minecraft's biome coordinates (intermediary class_5742): quarter cells to blocks and back.
package net.minecraft;

public final class class_5742 {
    private class_5742() {
    }

    public static int method_33101(int quarter) {
        return quarter << 2;
    }
}

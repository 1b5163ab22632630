// Stand-in for Minecraft's block state properties (intermediary class_2741): the shared property objects.
package net.minecraft;

public final class class_2741 {
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged");

    private class_2741() {
    }
}

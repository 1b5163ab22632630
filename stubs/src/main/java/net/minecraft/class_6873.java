// Stand-in for Minecraft's spread type (intermediary class_6873): linear or triangular offsets in a region.
package net.minecraft;

public enum class_6873 {
    field_36421,
    field_36422;

    public int method_40177(class_5819 random, int bound) {
        return this == field_36421 ? random.method_43048(bound) : (random.method_43048(bound) + random.method_43048(bound)) / 2;
    }
}

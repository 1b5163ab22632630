// Stand-in for Minecraft's a structure set (intermediary class_7059): TODO.
package net.minecraft;

public final class class_7059 {

    // a weighted structure (StructureSet.WeightedEntry)
    public static final class class_7060 {
    }
}

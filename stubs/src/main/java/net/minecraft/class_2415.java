// Stand-in for Minecraft's mirroring (intermediary class_2415): how a placed template is mirrored.
package net.minecraft;

/**
 * Holds only the three values, while Minecraft's enum also mirrors directions and rotations.
 */
public enum class_2415 {
    field_11302,
    field_11300,
    field_11301
}

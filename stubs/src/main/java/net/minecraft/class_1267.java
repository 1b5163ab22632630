// Stand-in for Minecraft's the game difficulty (intermediary class_1267): TODO.
package net.minecraft;

public enum class_1267 {
    ;
}

// Stand-in for Minecraft's a scheduled tick's priority (intermediary class_1953): TODO.
package net.minecraft;

public enum class_1953 {
    ;
}

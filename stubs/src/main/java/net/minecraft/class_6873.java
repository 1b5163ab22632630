// Stand-in for Minecraft's a spread type (intermediary class_6873): TODO.
package net.minecraft;

public enum class_6873 {
    ;
}

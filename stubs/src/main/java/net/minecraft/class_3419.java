// Stand-in for Minecraft's a sound category (intermediary class_3419): TODO.
package net.minecraft;

public enum class_3419 {
    ;
}

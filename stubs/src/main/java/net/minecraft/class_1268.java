// Stand-in for Minecraft's a hand (intermediary class_1268): TODO.
package net.minecraft;

public enum class_1268 {
    ;
}

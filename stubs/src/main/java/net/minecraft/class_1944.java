// Stand-in for Minecraft's sky or block light (intermediary class_1944): TODO.
package net.minecraft;

public enum class_1944 {
    ;
}

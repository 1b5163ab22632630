// Stand-in for Minecraft's how a structure adapts terrain (intermediary class_5847): TODO.
package net.minecraft;

public enum class_5847 {
    ;
}

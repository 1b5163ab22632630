// Stand-in for Minecraft's game version (intermediary class_6489): the version name.
package net.minecraft;

public interface class_6489 {
    String method_48019();
}

// Stand-in for Minecraft's a lootable container (intermediary class_8934): TODO.
package net.minecraft;

public interface class_8934 {
}

// Stand-in for Minecraft's a random source (intermediary class_5819): TODO.
package net.minecraft;

public interface class_5819 {
}

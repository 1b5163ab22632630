// Stand-in for Minecraft's a world's height limits (intermediary class_5539): TODO.
package net.minecraft;

public interface class_5539 {
}

// Stand-in for Minecraft's a chunk's sky light source view (intermediary class_8527): TODO.
package net.minecraft;

public interface class_8527 {
}

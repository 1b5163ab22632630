// Stand-in for Minecraft's a particle (intermediary class_2394): TODO.
package net.minecraft;

public interface class_2394 {
}

// Stand-in for Minecraft's what hands chunks to the light engine (intermediary class_2823): TODO.
package net.minecraft;

public interface class_2823 {
}

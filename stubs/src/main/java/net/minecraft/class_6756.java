// Stand-in for Minecraft's a tick scheduler (intermediary class_6756): TODO.
package net.minecraft;

public interface class_6756<T> {
}

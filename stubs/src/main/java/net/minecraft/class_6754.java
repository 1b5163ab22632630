// Stand-in for Minecraft's a query of scheduled ticks (intermediary class_6754): TODO.
package net.minecraft;

public interface class_6754<T> {
}

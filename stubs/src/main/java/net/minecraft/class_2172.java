// Stand-in for Minecraft's a command source (intermediary class_2172): TODO.
package net.minecraft;

public interface class_2172 {
}

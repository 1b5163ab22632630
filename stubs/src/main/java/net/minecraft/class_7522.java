// Stand-in for Minecraft's a readable paletted container (intermediary class_7522): TODO.
package net.minecraft;

public interface class_7522<T> {
}

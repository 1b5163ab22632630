// Stand-in for Minecraft's registry-aware data ops (intermediary class_6903): TODO.
package net.minecraft;

public class class_6903<T> {
}

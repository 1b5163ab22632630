// Stand-in for Minecraft's item lore lines (intermediary class_9290): TODO.
package net.minecraft;

public final class class_9290 {
}

// Stand-in for Minecraft's loot table keys (intermediary class_39): TODO.
package net.minecraft;

public final class class_39 {
}

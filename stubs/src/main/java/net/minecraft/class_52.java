// Stand-in for Minecraft's loot table (intermediary class_52): a marker for loot table keys.
package net.minecraft;

public class class_52 {
}

// Stand-in for Minecraft's biome lookups for a world (intermediary class_4543): TODO.
package net.minecraft;

public class class_4543 {
}

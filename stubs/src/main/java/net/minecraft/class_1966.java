// Stand-in for Minecraft's where biomes go (intermediary class_1966): TODO.
package net.minecraft;

public abstract class class_1966 {
}

// Stand-in for Minecraft's structure lookups of a world (intermediary class_5138): TODO.
package net.minecraft;

public class class_5138 {
}

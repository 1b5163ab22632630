// Stand-in for Minecraft's a block entity type (intermediary class_2591): TODO.
package net.minecraft;

public class class_2591<T extends class_2586> {
}

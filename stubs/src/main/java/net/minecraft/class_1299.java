// Stand-in for Minecraft's an entity type (intermediary class_1299): TODO.
package net.minecraft;

public class class_1299<T extends class_1297> {
}

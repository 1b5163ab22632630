// Stand-in for Minecraft's an entity (intermediary class_1297): TODO.
package net.minecraft;

public abstract class class_1297 {
}

// Stand-in for Minecraft's an item's custom NBT (intermediary class_9279): TODO.
package net.minecraft;

public final class class_9279 {
}

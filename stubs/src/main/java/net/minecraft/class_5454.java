// Stand-in for Minecraft's a teleport destination (intermediary class_5454): TODO.
package net.minecraft;

public final class class_5454 {
}

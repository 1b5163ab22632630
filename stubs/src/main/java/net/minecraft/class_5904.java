// Stand-in for Minecraft's the title packet (intermediary class_5904): TODO.
package net.minecraft;

public final class class_5904 {
}

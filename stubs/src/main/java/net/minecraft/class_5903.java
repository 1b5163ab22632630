// Stand-in for Minecraft's the subtitle packet (intermediary class_5903): TODO.
package net.minecraft;

public final class class_5903 {
}

// Stand-in for Minecraft's a weighted random feature config (intermediary class_3141): TODO.
package net.minecraft;

public final class class_3141 {
}

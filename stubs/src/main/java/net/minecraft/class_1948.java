// Stand-in for Minecraft's natural mob spawning (intermediary class_1948): TODO.
package net.minecraft;

public final class class_1948 {
}

// Stand-in for Minecraft's small shared helpers (intermediary class_156): TODO.
package net.minecraft;

public final class class_156 {
}

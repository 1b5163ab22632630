// Stand-in for Minecraft's NBT helpers (intermediary class_2512): TODO.
package net.minecraft;

public final class class_2512 {
}

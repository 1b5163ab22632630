// Stand-in for Minecraft's a world's noise setup (intermediary class_7138): TODO.
package net.minecraft;

public final class class_7138 {
}

// Stand-in for Minecraft's noise parameter keys and helpers (intermediary class_6731): TODO.
package net.minecraft;

public final class class_6731 {
}

// Stand-in for Minecraft's feature flags (intermediary class_7701): TODO.
package net.minecraft;

public final class class_7701 {
}

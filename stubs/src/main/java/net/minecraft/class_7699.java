// Stand-in for Minecraft's a set of feature flags (intermediary class_7699): TODO.
package net.minecraft;

public final class class_7699 {
}

// Stand-in for Minecraft's a placed feature (intermediary class_6796): TODO.
package net.minecraft;

public final class class_6796 {
}

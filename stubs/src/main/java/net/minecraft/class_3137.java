// Stand-in for Minecraft's a two-way random feature config (intermediary class_3137): TODO.
package net.minecraft;

public final class class_3137 {
}

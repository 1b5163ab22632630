// Stand-in for Minecraft's a root system feature config (intermediary class_5926): TODO.
package net.minecraft;

public final class class_5926 {
}

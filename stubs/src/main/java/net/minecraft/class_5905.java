// Stand-in for Minecraft's the title fade packet (intermediary class_5905): TODO.
package net.minecraft;

public final class class_5905 {
}

// Stand-in for Minecraft's a structure context (intermediary class_6625): TODO.
package net.minecraft;

public final class class_6625 {
}

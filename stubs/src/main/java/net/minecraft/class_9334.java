// Stand-in for Minecraft's data component types (intermediary class_9334): TODO.
package net.minecraft;

public final class class_9334 {
}

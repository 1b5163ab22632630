// Stand-in for Minecraft's a dimension's options (intermediary class_5363): TODO.
package net.minecraft;

public final class class_5363 {
}

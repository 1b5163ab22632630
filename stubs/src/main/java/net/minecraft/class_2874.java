// Stand-in for Minecraft's a dimension type (intermediary class_2874): TODO.
package net.minecraft;

public final class class_2874 {
}

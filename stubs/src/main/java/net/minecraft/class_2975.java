// Stand-in for Minecraft's a configured feature (intermediary class_2975): TODO.
package net.minecraft;

public final class class_2975<FC extends class_3037, F extends class_3031<FC>> {
}

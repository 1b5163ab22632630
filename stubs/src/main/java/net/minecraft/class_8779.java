// Stand-in for Minecraft's an advancement with its id (intermediary class_8779): TODO.
package net.minecraft;

public final class class_8779 {
}

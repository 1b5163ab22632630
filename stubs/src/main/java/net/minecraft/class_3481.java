// Stand-in for Minecraft's block tags (intermediary class_3481): TODO.
package net.minecraft;

public final class class_3481 {
}

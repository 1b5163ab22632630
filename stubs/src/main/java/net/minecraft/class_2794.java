// Stand-in for Minecraft's a chunk generator (intermediary class_2794): TODO.
package net.minecraft;

public abstract class class_2794 {
}

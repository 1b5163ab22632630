// Stand-in for Minecraft's the flat chunk generator (intermediary class_2897): TODO.
package net.minecraft;

public class class_2897 extends class_2794 {
}

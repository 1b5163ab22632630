// Stand-in for Minecraft's points of interest of a world (intermediary class_4153): TODO.
package net.minecraft;

public class class_4153 {
}

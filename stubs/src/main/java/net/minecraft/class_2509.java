// Stand-in for Minecraft's NBT as a data format (intermediary class_2509): TODO.
package net.minecraft;

public class class_2509 {
}

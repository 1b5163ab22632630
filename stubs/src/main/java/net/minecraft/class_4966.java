// Stand-in for Minecraft's a column of block states (intermediary class_4966): TODO.
package net.minecraft;

public class class_4966 {
}

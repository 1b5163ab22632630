// Stand-in for Minecraft's the world-spawn packet (intermediary class_2759): TODO.
package net.minecraft;

public class class_2759 {
}

// Stand-in for Minecraft's the server's commands (intermediary class_2170): TODO.
package net.minecraft;

public class class_2170 {
}

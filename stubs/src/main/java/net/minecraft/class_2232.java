// Stand-in for Minecraft's a registry-key command argument (intermediary class_2232): TODO.
package net.minecraft;

public class class_2232 {
}

// Stand-in for Minecraft's a team command argument (intermediary class_2243): TODO.
package net.minecraft;

public class class_2243 {
}

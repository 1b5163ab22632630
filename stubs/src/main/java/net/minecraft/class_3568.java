// Stand-in for Minecraft's the light engine (intermediary class_3568): TODO.
package net.minecraft;

public class class_3568 {
}

// Stand-in for Minecraft's a chunk's sky light sources (intermediary class_8528): TODO.
package net.minecraft;

public class class_8528 {
}

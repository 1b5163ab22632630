// Stand-in for Minecraft's a ticking chunk scheduler (intermediary class_3226): TODO.
package net.minecraft;

public class class_3226 {
}

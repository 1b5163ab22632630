// Stand-in for Minecraft's simplex noise (intermediary class_3541): TODO.
package net.minecraft;

public class class_3541 {
}

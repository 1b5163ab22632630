// Stand-in for Minecraft's random spread placement (intermediary class_6872): TODO.
package net.minecraft;

public class class_6872 extends class_6874 {
}

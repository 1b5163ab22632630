// Stand-in for Minecraft's concentric rings placement (intermediary class_6871): TODO.
package net.minecraft;

public class class_6871 extends class_6874 {
}

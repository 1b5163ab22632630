// Stand-in for Minecraft's a jigsaw pool piece (intermediary class_3790): TODO.
package net.minecraft;

public class class_3790 extends class_3443 {
}

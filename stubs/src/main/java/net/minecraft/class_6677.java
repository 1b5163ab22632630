// Stand-in for Minecraft's a xoroshiro random (intermediary class_6677): TODO.
package net.minecraft;

public class class_6677 implements class_5819 {
}

// Stand-in for Minecraft's a local random (intermediary class_6575): TODO.
package net.minecraft;

public class class_6575 implements class_5819 {
}

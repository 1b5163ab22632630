// Stand-in for Minecraft's a server player (intermediary class_3222): TODO.
package net.minecraft;

public class class_3222 extends class_1657 {
}

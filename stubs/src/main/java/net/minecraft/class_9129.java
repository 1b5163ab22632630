// Stand-in for Minecraft's a packet buffer with registries (intermediary class_9129): TODO.
package net.minecraft;

public class class_9129 extends class_2540 {
}

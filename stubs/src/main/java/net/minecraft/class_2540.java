// Stand-in for Minecraft's a packet buffer (intermediary class_2540): TODO.
package net.minecraft;

public class class_2540 {
}

// Stand-in for Minecraft's a structure piece (intermediary class_3443): TODO.
package net.minecraft;

public abstract class class_3443 {
}

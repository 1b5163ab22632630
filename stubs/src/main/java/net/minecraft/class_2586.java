// Stand-in for Minecraft's a block entity (intermediary class_2586): TODO.
package net.minecraft;

public abstract class class_2586 {
}

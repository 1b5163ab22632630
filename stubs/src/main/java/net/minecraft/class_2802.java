// Stand-in for Minecraft's a chunk manager (intermediary class_2802): TODO.
package net.minecraft;

public abstract class class_2802 {
}

// Stand-in for Minecraft's tree root placer (intermediary class_7386): a marker.
package net.minecraft;

public abstract class class_7386 {
}

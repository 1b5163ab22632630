// Stand-in for Minecraft's a brain memory slot (intermediary class_4140): TODO.
package net.minecraft;

public class class_4140<U> {
}

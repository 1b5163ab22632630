// Stand-in for Minecraft's a lodestone compass target (intermediary class_9291): TODO.
package net.minecraft;

public final class class_9291 {
}

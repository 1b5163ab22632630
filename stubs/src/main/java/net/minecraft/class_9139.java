// Stand-in for Minecraft's a packet codec (intermediary class_9139): TODO.
package net.minecraft;

public interface class_9139<B, V> {
}

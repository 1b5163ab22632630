// Stand-in for Minecraft's a block entity tick runner (intermediary class_5562): TODO.
package net.minecraft;

public interface class_5562 {
}

// Stand-in for Minecraft's a block entity ticker (intermediary class_5558): TODO.
package net.minecraft;

public interface class_5558<T extends class_2586> {
}

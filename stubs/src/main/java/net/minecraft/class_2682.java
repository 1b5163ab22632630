// Stand-in for Minecraft's a block's shape query context (intermediary class_2682): TODO.
package net.minecraft;

public interface class_2682 {
}

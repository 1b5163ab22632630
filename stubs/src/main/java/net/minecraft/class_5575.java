// Stand-in for Minecraft's an entity type filter (intermediary class_5575): TODO.
package net.minecraft;

public interface class_5575<B, T extends B> {
}

// Stand-in for Minecraft's light layer view (intermediary class_3562): the light level of one layer at a spot.
package net.minecraft;

/**
 * Empty here; Minecraft's view reads a spot's light level.
 */
public interface class_3562 {
}

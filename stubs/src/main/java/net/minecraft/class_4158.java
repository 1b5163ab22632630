// Stand-in for Minecraft's point of interest kind (intermediary class_4158): its ticket count and search distance.
package net.minecraft;

/**
 * Unlike Minecraft's kind, this holds no set of matching block states.
 */
public record class_4158(int comp_815, int comp_816) {
}

// Stand-in for Minecraft's progress listener (intermediary class_3536): what a long task such as a save reports its
// stages to; the stand-in's saves report nothing.
package net.minecraft;

/**
 * Empty here; Minecraft's listener has title, task, percentage and done methods.
 */
public interface class_3536 {
}

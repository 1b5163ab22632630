// Stand-in for Minecraft's world properties (intermediary class_5217): TODO.
package net.minecraft;

public interface class_5217 {
}

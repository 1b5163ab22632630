// Stand-in for Minecraft's writable world properties (intermediary class_5269): world properties that may be changed.
package net.minecraft;

public interface class_5269 extends class_5217 {
}

// Stand-in for Minecraft's a readable world (intermediary class_4538): TODO.
package net.minecraft;

public interface class_4538 extends class_1920 {
}

// Stand-in for Minecraft's a world that can be read and changed (intermediary class_1936): TODO.
package net.minecraft;

public interface class_1936 extends class_4538 {
}

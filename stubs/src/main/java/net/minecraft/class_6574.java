// Stand-in for Minecraft's a random splitter (intermediary class_6574): TODO.
package net.minecraft;

public interface class_6574 {
}

// Stand-in for Minecraft's a world structures write into (intermediary class_5281): TODO.
package net.minecraft;

public interface class_5281 extends class_5425 {
}

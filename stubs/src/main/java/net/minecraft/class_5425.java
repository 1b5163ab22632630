// Stand-in for Minecraft's a server world access (intermediary class_5425): TODO.
package net.minecraft;

public interface class_5425 extends class_1936 {
}

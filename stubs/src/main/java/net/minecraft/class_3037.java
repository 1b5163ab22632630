// Stand-in for Minecraft's a feature's configuration (intermediary class_3037): TODO.
package net.minecraft;

public interface class_3037 {
}

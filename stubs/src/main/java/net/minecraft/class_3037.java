// Stand-in for Minecraft's feature configuration (intermediary class_3037): a marker.
package net.minecraft;

public interface class_3037 {
}

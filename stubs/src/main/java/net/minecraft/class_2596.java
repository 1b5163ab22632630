// Stand-in for Minecraft's packet (intermediary class_2596): something sent to a client.
package net.minecraft;

/**
 * This declares no methods, while Minecraft's packet has an apply method for its listener.
 */
public interface class_2596<T> {
}

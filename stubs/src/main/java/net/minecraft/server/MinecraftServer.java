// Stand-in for Minecraft's server (MinecraftServer): TODO.
package net.minecraft.server;

public class MinecraftServer {
}

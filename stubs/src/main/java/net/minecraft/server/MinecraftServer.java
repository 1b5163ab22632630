// Placeholder for Minecraft's MinecraftServer, only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft.server;

public class MinecraftServer {
}

// Stand-in for Minecraft's PlayerRespawnS2CPacket (intermediary class_2724): the world the player respawns in.
package net.minecraft;

public record class_2724(class_5321<class_1937> dimension) implements class_2596<class_634> {
}

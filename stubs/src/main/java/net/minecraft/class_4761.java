// Stand-in for Minecraft's BiomeParticleConfig (intermediary class_4761): a biome's ambient particles (none are made).
package net.minecraft;

public class class_4761 {
}

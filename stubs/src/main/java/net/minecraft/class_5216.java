// Stand-in for Minecraft's double Perlin noise (intermediary class_5216): TODO.
package net.minecraft;

public class class_5216 {

    // noise parameters (DoublePerlinNoiseSampler.NoiseParameters)
    public static final class class_5487 {
    }
}

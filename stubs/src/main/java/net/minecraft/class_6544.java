// Stand-in for Minecraft's multi-noise helpers (intermediary class_6544): TODO.
package net.minecraft;

public final class class_6544 {

    // a climate sampler (MultiNoiseUtil.MultiNoiseSampler)
    public static final class class_6552 {
    }
}

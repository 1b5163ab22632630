// Stand-in for Minecraft's multi-noise helpers (intermediary class_6544): the climate sampler type.
package net.minecraft;

public final class class_6544 {
    private class_6544() {
    }

    // a climate sampler (MultiNoiseUtil.MultiNoiseSampler)
    public record class_6552(class_6910 comp_371, class_6910 comp_372) {
    }
}

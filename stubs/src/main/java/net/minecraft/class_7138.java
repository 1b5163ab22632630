// Stand-in for Minecraft's noise config (intermediary class_7138): the world seed the noises come from.
package net.minecraft;

public final class class_7138 {
    private final long seed;

    public class_7138(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}

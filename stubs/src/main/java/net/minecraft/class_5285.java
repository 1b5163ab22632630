// Stand-in for Minecraft's generator options (intermediary class_5285): the seed and whether a bonus chest was asked for.
package net.minecraft;

public class class_5285 {
    private final long seed;
    private final boolean bonusChest;

    public class_5285(long seed, boolean bonusChest) {
        this.seed = seed;
        this.bonusChest = bonusChest;
    }

    public long method_28028() {
        return seed;
    }

    public boolean method_28030() {
        return bonusChest;
    }
}

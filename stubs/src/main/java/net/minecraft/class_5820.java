// Stand-in for Minecraft's checked random (intermediary class_5820): the java.util.Random sequence for a seed.
package net.minecraft;

import java.util.Random;

/**
 * Every call goes straight to java.util.Random, so nothing fails when two threads share one
 * instance, unlike vanilla's checked random, which throws on such use.
 */
public class class_5820 implements class_5819 {
    private final Random random;

    public class_5820(long seed) {
        this.random = new Random(seed);
    }

    @Override
    public class_5819 method_38420() {
        return new class_5820(random.nextLong());
    }

    @Override
    public class_6574 method_38421() {
        long seed = random.nextLong();
        return new class_6574.Seeded(seed);
    }

    @Override
    public void method_43052(long seed) {
        random.setSeed(seed);
    }

    @Override
    public int method_43054() {
        return random.nextInt();
    }

    @Override
    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    @Override
    public long method_43055() {
        return random.nextLong();
    }

    @Override
    public boolean method_43056() {
        return random.nextBoolean();
    }

    @Override
    public float method_43057() {
        return random.nextFloat();
    }

    @Override
    public double method_43058() {
        return random.nextDouble();
    }

    @Override
    public double method_43059() {
        return random.nextGaussian();
    }
}

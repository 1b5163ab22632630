// Stand-in for Minecraft's chunk random (intermediary class_2919): a random seeded the game's way per chunk, region or decorator.
package net.minecraft;

public class class_2919 implements class_5819 {
    private final class_5819 base;

    public class_2919(class_5819 base) {
        this.base = base;
    }

    public long method_12661(long worldSeed, int blockX, int blockZ) {
        method_43052(worldSeed);
        long a = method_43055() | 1L;
        long b = method_43055() | 1L;
        long seed = (long) blockX * a + (long) blockZ * b ^ worldSeed;
        method_43052(seed);
        return seed;
    }

    public void method_12664(long populationSeed, int index, int step) {
        method_43052(populationSeed + index + 10000L * step);
    }

    public void method_12663(long worldSeed, int chunkX, int chunkZ) {
        method_43052(worldSeed);
        long a = method_43055();
        long b = method_43055();
        method_43052((long) chunkX * a ^ (long) chunkZ * b ^ worldSeed);
    }

    public void method_12665(long worldSeed, int regionX, int regionZ, int salt) {
        method_43052(regionX * 341873128712L + regionZ * 132897987541L + worldSeed + salt);
    }

    @Override
    public class_5819 method_38420() {
        return base.method_38420();
    }

    @Override
    public class_6574 method_38421() {
        return base.method_38421();
    }

    @Override
    public void method_43052(long seed) {
        base.method_43052(seed);
    }

    @Override
    public int method_43054() {
        return base.method_43054();
    }

    @Override
    public int method_43048(int bound) {
        return base.method_43048(bound);
    }

    @Override
    public long method_43055() {
        return base.method_43055();
    }

    @Override
    public boolean method_43056() {
        return base.method_43056();
    }

    @Override
    public float method_43057() {
        return base.method_43057();
    }

    @Override
    public double method_43058() {
        return base.method_43058();
    }

    @Override
    public double method_43059() {
        return base.method_43059();
    }
}

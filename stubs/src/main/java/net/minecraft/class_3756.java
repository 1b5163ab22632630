// Stand-in for Minecraft's Perlin noise (intermediary class_3756): improved Perlin noise over a permutation drawn from a random.
package net.minecraft;

public class class_3756 {
    private final int[] perm = new int[512];
    public final double field_16588;
    public final double field_16589;
    public final double field_16587;

    public class_3756(class_5819 random) {
        field_16588 = random.method_43058() * 256.0;
        field_16589 = random.method_43058() * 256.0;
        field_16587 = random.method_43058() * 256.0;
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = random.method_43048(256 - i) + i;
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    private static double grad(int hash, double x, double y, double z) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    /** Noise in about [-1, 1] at a point. */
    public double method_33658(double x, double y, double z) {
        x += field_16588;
        y += field_16589;
        z += field_16587;
        int xi = class_3532.method_15357(x);
        int yi = class_3532.method_15357(y);
        int zi = class_3532.method_15357(z);
        double xf = x - xi;
        double yf = y - yi;
        double zf = z - zi;
        xi &= 255;
        yi &= 255;
        zi &= 255;
        double u = class_3532.method_16435(xf);
        double v = class_3532.method_16435(yf);
        double w = class_3532.method_16435(zf);
        int a = perm[xi] + yi;
        int aa = perm[a] + zi;
        int ab = perm[a + 1] + zi;
        int b = perm[xi + 1] + yi;
        int ba = perm[b] + zi;
        int bb = perm[b + 1] + zi;
        return class_3532.method_16438(u, v, w,
                grad(perm[aa], xf, yf, zf), grad(perm[ba], xf - 1, yf, zf),
                grad(perm[ab], xf, yf - 1, zf), grad(perm[bb], xf - 1, yf - 1, zf),
                grad(perm[aa + 1], xf, yf, zf - 1), grad(perm[ba + 1], xf - 1, yf, zf - 1),
                grad(perm[ab + 1], xf, yf - 1, zf - 1), grad(perm[bb + 1], xf - 1, yf - 1, zf - 1));
    }
}

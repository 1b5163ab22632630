// Stand-in for Minecraft's simplex noise (intermediary class_3541): 2D simplex noise over a permutation drawn from a random.
package net.minecraft;

public class class_3541 {
    private static final int[][] GRAD = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;

    private final int[] perm = new int[512];
    public final double field_15763;
    public final double field_15762;

    public class_3541(class_5819 random) {
        field_15763 = random.method_43058() * 256.0;
        field_15762 = random.method_43058() * 256.0;
        // Minecraft keeps this third draw as a z origin; here it is drawn and dropped, so the
        // shuffle below still sees the same random sequence.
        random.method_43058();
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

    private double corner(int g, double x, double y) {
        double t = 0.5 - x * x - y * y;
        if (t < 0) return 0;
        t *= t;
        return t * t * (GRAD[g % 12][0] * x + GRAD[g % 12][1] * y);
    }

    /** Noise in about [-1, 1] at a point. */
    public double method_15433(double x, double y) {
        double s = (x + y) * F2;
        int i = class_3532.method_15357(x + s);
        int j = class_3532.method_15357(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = x0 > y0 ? 0 : 1;
        double x1 = x0 - i1 + G2;
        double y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2;
        double y2 = y0 - 1.0 + 2.0 * G2;
        int ii = i & 255;
        int jj = j & 255;
        return 70.0 * (corner(perm[ii + perm[jj]], x0, y0) + corner(perm[ii + i1 + perm[jj + j1]], x1, y1)
                + corner(perm[ii + 1 + perm[jj + 1]], x2, y2));
    }
}

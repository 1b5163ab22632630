/*
 * Builds Highlands terrain on top of SurfaceGenerator. ground turns layered noise at a column into
 * an integer ground height plus an optional water level. surface then picks the biome, the top and
 * under blocks, and plant counts from that height, the slope and a moisture noise. All seven noise
 * fields come from one random seeded from the world seed, and that same random is handed to the
 * superclass.
 */
package io.lordalix.minecraft.cubic.gen;

import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_5819;
import net.minecraft.class_5820;
import net.minecraft.class_6880;

/**
 * The Highlands: rolling ground around y=2400 with a masked belt of ridged mountains,
 * water up to sea level in the low spots, forests below the treeline and snow above
 * a noisy snowline.
 */
public final class HighlandsGenerator extends SurfaceGenerator {
    public static final String ID = "highlands-v1";
    public static final int SEA = 2380, BASE = 2400;
    public static final int TREELINE = 2950, SNOWLINE = 3020;

    /**
     * The record lets the public constructor build the random and its noises in one expression
     * before calling super. That way the superclass receives the same random the noises drew from.
     */
    private record Noises(class_5819 random, class_3541[] noise) {
        static Noises of(long seed) {
            class_5819 r = new class_5820(seed ^ 0x4541525448L);
            class_3541[] n = new class_3541[7];
            for (int i = 0; i < n.length; i++) n[i] = new class_3541(r);
            return new Noises(r, n);
        }
    }

    private final class_3541 continent, ridge, mask, hills, detail, moisture, snow;
    private final class_6880<class_1959> plains, forest, birch, taiga, meadow, snowy, peaks, beach;

    public HighlandsGenerator(long seed, class_2378<class_1959> biomeRegistry) {
        this(seed, biomeRegistry, Noises.of(seed));
    }

    private HighlandsGenerator(long seed, class_2378<class_1959> biomeRegistry, Noises n) {
        super(seed, biomeRegistry, n.random);
        legacyCaves();
        class_3541[] w = n.noise;
        // Each field takes the array slot it was created in. Reordering these assignments swaps
        // which values drive which feature, and so changes the terrain a seed yields.
        continent = w[0]; ridge = w[1]; mask = w[2]; hills = w[3]; detail = w[4];
        moisture = w[5]; snow = w[6];
        plains = holder(biomeRegistry, class_1972.field_9451);
        forest = holder(biomeRegistry, class_1972.field_9409);
        birch = holder(biomeRegistry, class_1972.field_9412);
        taiga = holder(biomeRegistry, class_1972.field_9420);
        meadow = holder(biomeRegistry, class_1972.field_34470);
        snowy = holder(biomeRegistry, class_1972.field_34472);
        peaks = holder(biomeRegistry, class_1972.field_34474);
        beach = holder(biomeRegistry, class_1972.field_9434);
    }

    @Override public String id() { return ID; }
    @Override public int seaLevel() { return SEA; }
    @Override protected int shoreLevel() { return SEA; }

    @Override
    public boolean barren(int x, int z, int y) { return y >= TREELINE; }

    @Override
    protected boolean emeralds(int maxGround) { return maxGround > 2820; }

    // ---

    @Override
    protected void ground(int x, int z, int[] out) {
        double cont = fbm(continent, x / 3200.0, z / 3200.0, 3);
        // One minus the absolute value peaks where the noise crosses zero. It is cubed below to
        // narrow those peaks into crests.
        double ridgedness = 1 - Math.abs(fbm(ridge, x / 760.0, z / 760.0, 4)); // ridged noise: sharp crests
        // The mountain mask, clamped to 0..1 and smoothed.
        double m = class_3532.method_16435(Math.min(Math.max((fbm(mask, x / 2600.0, z / 2600.0, 2) + 0.15) / 0.7, 0), 1));
        // Only the mask term can lift ground far. With cont 0, m 1, ridgedness 1 and the hill and
        // detail terms 0, the height is 2400 + 950 = 3350. With m 0 the mountain term drops out.
        double h = BASE + cont * 110
                + m * ridgedness * ridgedness * ridgedness * 950 // mountains only where the mask is up
                + fbm(hills, x / 190.0, z / 190.0, 3) * 34
                + fbm(detail, x / 38.0, z / 38.0, 2) * 4;
        // Integer.MIN_VALUE in out[1] marks a column with no water.
        out[0] = class_3532.method_15357(h);
        out[1] = out[0] < SEA ? SEA : Integer.MIN_VALUE; // water up to sea level over low ground
    }

    /** The height where snow cover begins, varied by noise. */
    private int snowline(int x, int z) {
        // A noise value of 0.4 raises the snowline by 20, to 3040.
        return SNOWLINE + (int) (snow.method_15433(x / 90.0, z / 90.0) * 50);
    }

    private double wetness(int x, int z) {
        return fbm(moisture, x / 900.0, z / 900.0, 2);
    }

    // ---

    @Override
    protected Surface surface(int x, int z, int height, int floor, int slope) {
        double moist = wetness(x, z);
        class_6880<class_1959> biome;
        class_2680 top;
        // Shore is tested first, then snow, then the band above the treeline. Traced: height 2378
        // gives beach with sand, 2377 gives plains with sand, and 2376 gives plains with gravel.
        if (height <= SEA + 1) {
            // Sea floor and shore.
            biome = height < SEA - 2 ? plains : beach;
            top = height < SEA - 3 ? GRAVEL : SAND;
        } else if (height >= snowline(x, z)) {
            biome = slope > 9 ? peaks : snowy;
            top = slope > 12 ? STONE : SNOW_BLOCK;
        } else if (height > TREELINE) {
            biome = moist > 0.10 ? taiga : meadow;
            top = slope > 7 ? STONE : GRASS;
        } else {
            biome = moist > 0.25 ? birch : (moist > -0.25 ? forest : plains);
            top = slope > 8 ? STONE : GRASS;
        }
        // Sand and gravel continue below themselves and stone stays stone. Grass and snow sit on
        // dirt.
        class_2680 under = top == SAND || top == GRAVEL ? top : (top == STONE ? STONE : DIRT);
        boolean barren = height > TREELINE;
        // Trees only on gentle slopes between the shore and y 3010.
        int trees = height <= SEA + 1 || height > 3010 || slope > 6 ? 0
                : barren ? 55
                : moist > 0.25 ? 85 : moist > -0.25 ? 80 : 12;
        // && binds tighter than ||, so spruces appear on barren ground or on moist ground within
        // 80 blocks below the treeline. For example, height 2900 with moisture 0.2 gives 10.
        int spruces = barren || moist > 0.10 && height > TREELINE - 80 ? 10 : 0;
        int birches = moist > 0.25 ? 7 : 2;
        int ferns = biome != plains && biome != meadow ? 90 : 220;
        int flowers = biome == meadow ? 300 : 232;
        return new Surface(biome, top, under, trees, spruces, birches, ferns, flowers, biome == taiga);
    }
}

package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;

/**
 * Lat/lon boxes for regional biome choices: deserts, red rock, bamboo, cherries,
 * lava fields and sequoia groves.
 */
final class OldRegions {

    private OldRegions() {
    }

    /** Australia's dry interior. */
    static boolean outback(GeoPoint p) {
        // Bounds are strict, so points exactly on an edge fall outside. The box is tested as
        // given, with no wrap at the antimeridian.
        return p.latitude() > -32 && p.latitude() < -14 && p.longitude() > 114 && p.longitude() < 150;
    }

    /** The Colorado Plateau, minus a strip at its western end. */
    static boolean redRock(GeoPoint p) {
        // The excluded strip is tested first so it overrides the larger plateau box below.
        if (p.latitude() > 35.8 && p.latitude() < 36.7 && p.longitude() < -111.5) {
            return false;
        }
        return p.latitude() > 35 && p.latitude() < 38.5 && p.longitude() > -113 && p.longitude() < -108;
    }

    /**
     * Fraction of sparse land rendered as red rock: far more on the dry continents
     * than elsewhere.
     */
    static double redShare(GeoPoint p) {
        double lat = p.latitude();
        double lon = p.longitude();
        // Each box is a first-match test. None of the four overlap, so their order does not change
        // the result.
        if (lon > 110 && lon < 155 && lat < -10) {
            return 0.7; // Australia
        }
        if (lon > -20 && lon < 0 && lat > 10) {
            return 0.5; // western Sahara and Sahel
        }
        if (lon > 10 && lon < 20 && lat < -15) {
            return 0.5; // Namib and Kalahari
        }
        if (lon > 35 && lon < 60 && lat < 32) {
            return 0.5; // Arabia
        }
        return 0.05; // the odd red-rock cliff elsewhere
    }

    /** South and east Asia's bamboo belt. */
    static boolean bamboo(GeoPoint p) {
        return p.longitude() > 68 && p.longitude() < 150 && p.latitude() > -10 && p.latitude() < 40;
    }

    /** East Asia and the Himalayas, where cherries grow. */
    static boolean cherries(GeoPoint p) {
        double lat = p.latitude();
        double lon = p.longitude();
        // && binds tighter than ||, so these are two boxes. Longitude 100 belongs only to the
        // second one (<=), so the boxes share no open edge.
        return lon > 100 && lon < 146 && lat > 24 && lat < 46
                || lon > 74 && lon <= 100 && lat > 25 && lat < 36;
    }

    /** The Americas, by longitude. */
    static boolean americas(GeoPoint p) {
        // Longitude alone decides; any latitude in the band counts.
        return p.longitude() < -30 && p.longitude() > -170;
    }

    /** Volcanic fields with fresh lava, as lat/lon boxes. */
    private static final double[][] LAVA = {
            {18.8, 22.3, -160.5, -154.7}, // Hawai'i
            {63.2, 66.6, -24.6, -13.4}, // Iceland
            {27.6, 29.5, -18.2, -13.3}, // the Canaries
            {-1.5, 0.7, -92, -89}, // the Galápagos
            {37.6, 37.9, 14.8, 15.2}, // Etna
            {-21.4, -20.8, 55.2, 55.9}, // Réunion
    };

    static boolean lava(GeoPoint p) {
        for (var r : LAVA) {
            // Each row is {minLat, maxLat, minLon, maxLon}, with exclusive bounds. No row crosses
            // the antimeridian, so min < max always holds.
            if (p.latitude() > r[0] && p.latitude() < r[1] && p.longitude() > r[2] && p.longitude() < r[3]) {
                return true;
            }
        }
        return false;
    }

    /** Sequoia groves, as lat/lon centres and a radius in metres. */
    private static final double[][] GROVES = {
            {38.2777, -120.3080, 500},
            {38.2460, -120.2480, 1200},
            {37.7590, -119.8060, 400},
            {37.7480, -119.8410, 400},
            {37.5110, -119.6000, 1100},
            {37.4300, -119.5850, 900},
            {37.0230, -119.1080, 400},
            {36.8150, -118.9550, 1500},
            {36.7470, -118.9720, 700},
            {36.6950, -118.9200, 1900},
            {36.6380, -118.8170, 500},
            {36.5700, -118.7600, 2000},
            {36.4650, -118.6750, 1300},
            {36.2400, -118.6750, 2000},
            {36.1350, -118.5150, 1500},
    };

    /** The western Sierra Nevada, where the sequoias grow. */
    static boolean sequoiaBelt(GeoPoint p) {
        // This box encloses every disc in GROVES, so grove() can reject with it before the loop
        // without losing a grove. Widen it if a grove is added outside it.
        return p.latitude() > 36.05 && p.latitude() < 38.33
                && p.longitude() > -120.36 && p.longitude() < -118.45;
    }

    /** Whether a grove of sequoias is planted at this place at this elevation. */
    static boolean grove(GeoPoint p, int metres) {
        // Elevation 1200..2600 is inclusive at both ends. The cheap checks run before the
        // per-grove loop.
        if (metres < 1200 || metres > 2600 || !sequoiaBelt(p)) {
            return false;
        }
        // Metres per degree of longitude shrink with cos(latitude). At 36.5° that is 111320 ×
        // 0.804 ≈ 89,500 m.
        double east = 111_320 * Math.cos(Math.toRadians(p.latitude()));
        for (double[] g : GROVES) {
            double dx = (p.longitude() - g[1]) * east;
            // This is a flat-earth approximation, with 110,540 m per degree of latitude. It is
            // close enough over grove radii of up to 2 km.
            double dz = (p.latitude() - g[0]) * 110_540;
            // Squared distances avoid a square root. The test is strict, so a point exactly on the
            // rim is outside.
            if (dx * dx + dz * dz < g[2] * g[2]) {
                return true;
            }
        }
        return false;
    }
}

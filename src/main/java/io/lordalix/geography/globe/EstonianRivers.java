/*
 * Decides whether a point, given in map blocks, lies within a few metres of a watercourse in a
 * bundled line file. contains scales the point to metres, drops anything outside a fixed box,
 * widens the half-width for Mercator stretch and voxel size, then asks Index. Index reads the file
 * once, when first touched, and files each segment under every grid cell its bounds overlap, so a
 * query tests only segments in the cells around the point.
 */
package io.lordalix.geography.globe;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** The watercourses of Estonia, from bundled ETAK data. */
public final class EstonianRivers {

    /** Names the bundled river data. */
    public static final String ID = "etak-rivers-v1";

    public static final String ATTRIBUTION =
        "Estonian Topographic Database (ETAK) watercourses, 2026-11-14, Republic of Estonia Land and Spatial Development Board";

    private static final int CELL = 512;
    /**
     * Half-width of a watercourse in ground metres, before the Mercator scaling in contains.
     */
    private static final double HALF_WIDTH = 3;

    private EstonianRivers() {}

    public static boolean contains(MercatorGrid grid, double x, double z, int voxel) {
        double mx = x * grid.metresPerBlock();
        double mz = z * grid.metresPerBlock();
        // The box is checked before Index is touched, so points outside it never load the river
        // data.
        if (mx < 2_430_000 || mx > 3_150_000 || mz < -8_320_000 || mz > -7_860_000) return false;
        // Mercator stretches ground distances by the secant of latitude, which is cosh(y / R).
        double width = HALF_WIDTH * Math.cosh(mz / 6_378_137.0);
        // Never narrower than half a voxel's diagonal, so a voxel the line crosses is not missed.
        double radius = Math.max(width, voxel * grid.metresPerBlock() * Math.sqrt(0.5));
        return Index.contains(mx, mz, radius);
    }

    private static int cell(double v) { return (int) Math.floor(v / CELL); }
    /**
     * Packs the low 16 bits of each cell coordinate into one int; cell(-7_860_000) is -15352,
     * which still fits.
     */
    private static int key(int x, int z) { return (x << 16) | (z & 0xFFFF); }

    private record Segment(int x, int z, int endX, int endZ) {
        boolean within(double px, double pz, double radiusSquared) {
            double dx = endX - x, dz = endZ - z;
            // t is the clamped projection onto the segment, so the distance is to its nearest
            // point, endpoints included; for (0,0)-(10,0) and point (15,3), t clamps from 1.5 to 1
            // and the squared distance is 34.
            double t = Math.clamp(((px - x) * dx + (pz - z) * dz) / (dx * dx + dz * dz), 0, 1);
            double ox = px - (x + t * dx), oz = pz - (z + t * dz);
            return ox * ox + oz * oz <= radiusSquared;
        }
    }

    private static final class Index {
        private static final Map<Integer, List<Segment>> CELLS = load();

        static boolean contains(double x, double z, double radius) {
            double r2 = radius * radius;
            // Searches every cell touched by the square of side twice the radius around the point.
            for (int cz = cell(z - radius); cz <= cell(z + radius); cz++)
                for (int cx = cell(x - radius); cx <= cell(x + radius); cx++) {
                    List<Segment> segments = CELLS.get(key(cx, cz));
                    if (segments != null) for (Segment segment : segments)
                        if (segment.within(x, z, r2)) return true;
                }
            return false;
        }

        private static Map<Integer, List<Segment>> load() {
            Map<Integer, List<Segment>> cells = new HashMap<>();
            try (InputStream resource = EstonianRivers.class.getResourceAsStream(ID + ".bin.gz")) {
                if (resource == null) throw new IOException("Missing ETAK river data");
                try (var input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(resource)))) {
                    // Layout: a count of lines, then per line a point count, an absolute start as
                    // two ints, and one short delta pair per further point.
                    int lines = input.readInt();
                    for (int line = 0; line < lines; line++) {
                        int points = input.readInt();
                        int x = input.readInt(), z = input.readInt();
                        for (int point = 1; point < points; point++) {
                            int nextX = x + input.readShort(), nextZ = z + input.readShort();
                            // Repeated points are skipped, which also keeps within from dividing
                            // by zero.
                            if (x != nextX || z != nextZ) {
                                var segment = new Segment(x, z, nextX, nextZ);
                                for (int cz = cell(Math.min(z, nextZ)); cz <= cell(Math.max(z, nextZ)); cz++)
                                    for (int cx = cell(Math.min(x, nextX)); cx <= cell(Math.max(x, nextX)); cx++)
                                        cells.computeIfAbsent(key(cx, cz), unused -> new ArrayList<>()).add(segment);
                            }
                            x = nextX; z = nextZ;
                        }
                    }
                }
            } catch (IOException failure) {
                // Thrown from Index's static initialiser, so the first call that reaches Index
                // fails with an initialiser error.
                throw new UncheckedIOException("Could not read the bundled ETAK river data", failure);
            }
            return cells;
        }
    }
}

/*
 * Shared helpers for the elevation tests. They write Terrarium-encoded tiles under a served root
 * at z/x/y.png paths, build TerrariumTileSource instances aimed at a DataServer, and convert pixel
 * rows and columns to degrees. serve returns the written path, so tests can place files beside a
 * tile.
 */
package io.lordalix.geography.globe;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.data.DataServer;

/** Shared set-up for the elevation tests: Terrarium tiles on the stand-in server. */
final class TerrariumFixtures {

    /** The Terrarium host path, as laid out on AWS. */
    static final String TERRARIUM = "s3.amazonaws.com/elevation-tiles-prod/terrarium/";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TerrariumFixtures() {}

    static float[] flat(float metres) {
        float[] tile = new float[256 * 256];
        Arrays.fill(tile, metres);
        return tile;
    }

    /** Writes a Terrarium tile where the server serves {@code z/x/y.png}. */
    static Path serve(Path root, int zoom, int x, int y, float[] metres) throws IOException {
        Path file = root.resolve(TERRARIUM + zoom + "/" + x + "/" + y + ".png");
        Files.createDirectories(file.getParent());
        Files.write(file, TerrariumTileSource.encode(metres));
        return file;
    }

    static URI base(DataServer server) {
        return server.base().resolve(TERRARIUM);
    }

    static TerrariumTileSource source(DataServer server, Path cache, boolean online,
                                      List<ElevationLayer> layers) throws IOException {
        // The source reads under the Terrarium path of the server base and caches into cache. The
        // two-argument form below is online with no layers.
        return new TerrariumTileSource(base(server), cache, online, 64, 4, Duration.ofSeconds(5), layers);
    }

    static TerrariumTileSource source(DataServer server, Path cache) throws IOException {
        return source(server, cache, true, List.of());
    }

    /** Latitude of a pixel row's centre at a zoom. */
    static double latitude(int zoom, double row) {
        // This is the inverse Mercator of the row centre. At zoom 0, row 127.5 gives 1 − 2 · 128 /
        // 256 = 0, so latitude 0.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (row + 0.5) / (256.0 * (1 << zoom))))));
    }

    /** Longitude of a pixel column's centre at a zoom. */
    static double longitude(int zoom, double column) {
        // The column centre is taken as a fraction of 256 · 2^zoom pixels. At zoom 0, column 127.5
        // gives 128 / 256 · 360 − 180 = 0.
        return (column + 0.5) / (256.0 * (1 << zoom)) * 360 - 180;
    }
}

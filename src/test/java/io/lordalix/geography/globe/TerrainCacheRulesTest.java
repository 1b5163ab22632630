/*
 * Exercises the disk cache and network rules behind the elevation sources. A local data server
 * serves files from one temporary root, and a second temporary directory acts as the cache. Each
 * test starts its own server and builds sources through TerrariumFixtures and the GSI and IGN
 * helpers of RefinementLayersTest. Sources are closed in try-with-resources before their effects
 * on disk or on server request counts are checked. DiskCache limits, HostBackoff and Downloads are
 * reached through static calls, so the tests restore them or measure from a snapshot rather than
 * expecting a clean start.
 */
package io.lordalix.geography.globe;

import static io.lordalix.geography.globe.TerrariumFixtures.TERRARIUM;
import static io.lordalix.geography.globe.TerrariumFixtures.flat;
import static io.lordalix.geography.globe.TerrariumFixtures.latitude;
import static io.lordalix.geography.globe.TerrariumFixtures.longitude;
import static io.lordalix.geography.globe.TerrariumFixtures.serve;
import static io.lordalix.geography.globe.TerrariumFixtures.source;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lordalix.geography.MissingTerrainException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.data.DataServer;

/** The disk cache, offline reading, missing tiles, host backoff and download totals under the elevation sources. */
class TerrainCacheRulesTest {

    static final String GSI = RefinementLayersTest.GSI;

    @TempDir
    Path root;
    @TempDir
    Path cache;
    DataServer server;

    @BeforeEach
    void start() throws Exception {
        server = DataServer.start(root, 0);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    GsiElevation gsi(boolean online) throws Exception {
        return RefinementLayersTest.gsi(server, cache, online);
    }

    @Test
    void limitDropsLeastRecentlyUsedFilesButNoneUsedThisSession() throws Exception {
        long now = System.currentTimeMillis();
        Path[] old = new Path[4];
        for (int i = 0; i < 4; i++) {
            old[i] = Files.write(cache.resolve("old" + i), new byte[1000]);
            // Each file is set back 4 − i hours, so old0 is four hours old and old3 one hour, and
            // age order runs old0 to old3.
            Files.setLastModifiedTime(old[i], FileTime.fromMillis(now - (4 - i) * 3_600_000L));
        }
        // Used this session, yet older than all the others on disk.
        Path used = Files.write(cache.resolve("used"), new byte[1000]);
        // Reading it marks it as used this session. Its time is then pushed back to five hours,
        // making it older than all the others.
        DiskCache.read(used);
        Files.setLastModifiedTime(used, FileTime.fromMillis(now - 5 * 3_600_000L));
        try {
            // 5000 bytes against 3000: trimmed to 2700 at most, oldest first.
            DiskCache.limit(cache, 3000);
            // Trimming may finish after limit returns, so the test polls for up to five seconds
            // until old2 is gone.
            for (long end = now + 5000; Files.exists(old[2]) && System.currentTimeMillis() < end; ) Thread.sleep(20);
            // Deleting three 1000-byte files leaves 2000 bytes, under 2700. The used file is the
            // oldest but is kept, so old3 is the one left.
            assertFalse(Files.exists(old[0]) || Files.exists(old[1]) || Files.exists(old[2]));
            assertTrue(Files.exists(old[3]) && Files.exists(used));
        } finally {
            // Resets the limit to 0 even when an assertion fails, so later tests see no limit.
            DiskCache.limit(cache, 0);
        }
        // 0 keeps everything.
        Files.write(cache.resolve("big"), new byte[10_000]);
        // With a limit of 0, trimming keeps the 10,000-byte file, even though it exceeds the
        // earlier 3000.
        DiskCache.trim();
        assertTrue(Files.exists(old[3]) && Files.exists(cache.resolve("big")));
    }

    @Test
    void secondReadComesFromTheDiskCacheAndACorruptEntryIsFetchedAgain() throws Exception {
        serve(root, 5, 16, 10, flat(321));
        try (var tiles = source(server, cache)) {
            tiles.tile(5, 16, 10);
        }
        try (var tiles = source(server, cache)) {
            assertEquals(321, tiles.tile(5, 16, 10)[0]);
            // The second source reads the tile from disk: one disk hit, with still only one server
            // request.
            assertEquals(1, tiles.stats().diskHits());
        }
        assertEquals(1, server.requests(TERRARIUM));
        Path cached = cache.resolve("5/16/10.png");
        // Three bytes are no valid tile, so the next source must fetch again and replace the entry
        // with the served bytes.
        Files.write(cached, new byte[]{1, 2, 3});
        try (var tiles = source(server, cache)) {
            assertEquals(321, tiles.tile(5, 16, 10)[0]);
        }
        assertEquals(2, server.requests(TERRARIUM));
        assertArrayEquals(Files.readAllBytes(root.resolve(TERRARIUM + "5/16/10.png")), Files.readAllBytes(cached));

        // Layers' pieces are cached too, GSI's as they came and IGN's gzipped: new sources read
        // them from disk.
        RefinementLayersTest.gsiTile(root, "dem_png", 12, 3590, 1620, 77, 77);
        RefinementLayersTest.ignGrid(root);
        // Each round uses fresh sources, and the second must read the GSI and IGN pieces from
        // disk, which is why each is requested once.
        for (int round = 0; round < 2; round++) {
            try (var gsi = gsi(true); var ign = RefinementLayersTest.ign(server, cache, true)) {
                float[] heights = flat(10);
                gsi.refine(12, 3590, 1620, heights);
                assertEquals(77, heights[0]);
                heights = flat(10);
                ign.refine(12, 1995, 1408, heights);
                // The expected height is the plane at the centre of the tile's first pixel: row
                // 1408 · 256, column 1995 · 256, zoom 12.
                double corner = RefinementLayersTest.plane(latitude(12, 1408 * 256), longitude(12, 1995 * 256));
                assertEquals(corner, heights[0], 0.05);
            }
        }
        assertEquals(1, server.requests(GSI));
        assertEquals(1, server.requests(RefinementLayersTest.IGN));
    }

    @Test
    void offlineReadsOnlyWhatIsCached() throws Exception {
        serve(root, 5, 16, 10, flat(321));
        serve(root, 12, 3590, 1620, flat(10));
        try (var tiles = source(server, cache)) {
            tiles.tile(5, 16, 10);
            tiles.tile(12, 3590, 1620);
        }
        // Counts requests to every path before going offline, and that total must not change.
        int asked = server.requests("");
        // The first source had no layers, so the GSI piece for zoom 12 tile 3590, 1620 was never
        // cached, and this offline layer cannot supply it.
        try (var gsi = gsi(false); var tiles = source(server, cache, false, List.of(gsi))) {
            assertEquals(321, tiles.tile(5, 16, 10)[0]);
            assertThrows(MissingTerrainException.class, () -> tiles.tile(5, 17, 10));
            // A corrupt entry counts as uncached, and is deleted.
            Path corrupt = Files.createDirectories(cache.resolve("5/18")).resolve("10.png");
            Files.write(corrupt, new byte[]{1, 2, 3});
            assertThrows(MissingTerrainException.class, () -> tiles.tile(5, 18, 10));
            assertFalse(Files.exists(corrupt));
            // A layer's uncached piece fails the whole tile rather than leaving it unrefined.
            assertThrows(MissingTerrainException.class, () -> tiles.tile(12, 3590, 1620));
        }
        assertEquals(asked, server.requests(""));
    }

    @Test
    void missingTileFailsOrIsRememberedAsNoData() throws Exception {
        // Terrarium: a 404 is missing terrain, and nothing is cached for it.
        try (var tiles = source(server, cache)) {
            assertThrows(MissingTerrainException.class, () -> tiles.tile(5, 16, 10));
        }
        assertFalse(Files.exists(cache.resolve("5/16/10.png")));
        // GSI: a 404 leaves the heights alone and writes a .none marker, read later even offline.
        float[] heights = flat(10);
        try (var gsi = gsi(true)) {
            gsi.refine(12, 3590, 1620, heights);
        }
        assertArrayEquals(flat(10), heights);
        assertTrue(Files.exists(cache.resolve("gsi/dem_png/12/3590/1620.none")));
        try (var gsi = gsi(false)) {
            // Offline, the .none marker answers without a request and leaves the heights
            // unchanged.
            gsi.refine(12, 3590, 1620, heights);
        }
        assertArrayEquals(flat(10), heights);
        assertEquals(1, server.requests(GSI));
    }

    @Test
    void hostRecoversAfterASlowDownAndIsMarkedDownAfterFailures() throws Exception {
        // A 503 pauses the host for a second, not the half second of a plain retry, and the read
        // recovers once the status file is gone.
        Path tile = serve(root, 5, 16, 10, flat(321));
        // The test relies on the server answering 503 for the tile while this status file exists.
        Path status = tile.resolveSibling("10.png.status");
        Files.writeString(status, "503");
        // Deleting the file after 300 ms falls within the source's pause, so the retry finds the
        // tile.
        Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(300);
                Files.delete(status);
            } catch (Exception ignored) {
            }
        });
        long start = System.nanoTime();
        try (var tiles = source(server, cache)) {
            assertEquals(321, tiles.tile(5, 16, 10)[0]);
        }
        // More than 0.9 s elapsed shows the one-second pause; 300 ms plus a half-second retry
        // would not reach that.
        assertTrue(System.nanoTime() - start > 900_000_000L);
        // One request answered 503, then one success.
        assertEquals(2, server.requests(TERRARIUM));

        // Server errors over a second or more mark a host down: its other tiles are refused unasked.
        serve(root, 5, 17, 10, flat(1));
        serve(root, 5, 18, 10, flat(2));
        Files.writeString(root.resolve(TERRARIUM + "5/17/10.png.status"), "500");
        // A second server on the same root, so its request counts cover only this part.
        try (var failing = DataServer.start(root, 0); var tiles = source(failing, cache)) {
            // The inner finally runs before the server closes. It clears the down mark that
            // HostBackoff keeps in static state beyond this test.
            try {
                assertThrows(MissingTerrainException.class, () -> tiles.tile(5, 17, 10));
                // The failing tile gets three attempts before the read gives up.
                assertEquals(3, failing.requests(TERRARIUM));
                assertThrows(MissingTerrainException.class, () -> tiles.tile(5, 18, 10));
                // Still three: the healthy tile on the down host is refused without a request.
                assertEquals(3, failing.requests(TERRARIUM));
                assertTrue(HostBackoff.anyDown());
            } finally {
                // Back up, so a later server given the same port is not refused.
                HostBackoff.answered(failing.base());
            }
        }
    }

    @Test
    void downloadTotalsCountWhatAReadFetched() throws Exception {
        Path tile = serve(root, 5, 16, 10, flat(321));
        var before = Downloads.totals();
        try (var tiles = source(server, cache)) {
            tiles.tile(5, 16, 10);
        }
        assertTrue(Downloads.since(before).startsWith("Elevation tiles 1 files"), Downloads.since(before));
        // Totals map a name to three counts, and getOrDefault covers a first download with no
        // earlier entry. Element 1 must grow by exactly the tile file's size.
        long[] then = before.getOrDefault("Elevation tiles", new long[3]);
        assertEquals(Files.size(tile), Downloads.totals().get("Elevation tiles")[1] - then[1]);
        // A read from the disk cache fetches nothing.
        var after = Downloads.totals();
        try (var tiles = source(server, cache)) {
            tiles.tile(5, 16, 10);
        }
        // The tile comes from the disk cache, so the snapshot difference is empty.
        assertEquals("nothing downloaded", Downloads.since(after));
    }
}

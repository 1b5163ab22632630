/*
 * Tests ClimateSource against a local DataServer that serves four one-layer strip GeoTIFFs and a
 * raw float elevation grid, with data only on rows R to R+3. start writes those rows with known
 * values. latitude and longitude invert the grid geometry so a test can aim at exact pixel centres
 * or fractions between them. The expected values trace bilinear blending, lapse-rate correction,
 * no-data handling, the antimeridian wrap, coarse band reads and caching.
 */
package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.data.DataServer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class ClimateSourceTest {

    private static final String HOST = "os.zhdk.cloud.switch.ch/chelsav2/GLOBAL/";
    /**
     * 43200 by 20880 pixels of 1/120 degree cover 360 degrees of longitude and 174 of latitude,
     * from 84 north to 90 south.
     */
    private static final int WIDTH = 43200, HEIGHT = 20880;
    /** The centre row of the 32-row band around 47N; rows R to R + 3 are stored. */
    private static final int R = 138 * 32 + 16;
    /** A column near 8E, inside elevation chunk 11. */
    private static final int C = 22560;
    private static final short NONE = (short) 0xFFFF;

    @TempDir
    Path root;
    private DataServer server;
    private URI base;

    @BeforeEach
    void start() throws IOException {
        server = DataServer.start(root, 0);
        base = server.base().resolve(HOST);
        // rows R, R+1 and R+3 hold data, R+2 none; column 0 and the last column differ on row R
        short[] mean = row(2881);
        mean[0] = 2801;
        mean[WIDTH - 1] = 3001;
        // The asserts read temperatures as value / 10 - 273.15: 2881 is 14.95 C, 2921 is 18.95,
        // 2700 is -3.15, 2801 is 6.95 and 3001 is 26.95. Precipitation is read as value / 10, and
        // the temperature 0 on row R+2 counts as missing.
        serve("bio1", mean, row(2921), row(0), row(2700));
        serve("bio10", row(2981), row(3021), row(NONE), row(2800));
        serve("bio12", row(10000), row(12000), row(NONE), row(0));
        serve("kg2", row(ClimateSource.CFB), row(ClimateSource.CFA), row(255), row(ClimateSource.ET));
        // the elevation grid runs from its southern row; 1000 m on row R and 2000 m on row R+1
        Path dem = root.resolve(HOST + "input/dem_geo.sdat");
        Files.createDirectories(dem.getParent());
        try (var file = new RandomAccessFile(dem.toFile(), "rw")) {
            file.setLength((long) WIDTH * HEIGHT * 4);
            for (int row = R; row <= R + 1; row++) {
                var chunk = ByteBuffer.allocate(2048 * 4).order(ByteOrder.LITTLE_ENDIAN);
                while (chunk.hasRemaining()) {
                    // Each float is metres times 9.80665, so the source reads 1000 m on row R and
                    // 2000 m on row R+1.
                    chunk.putFloat((float) ((row - R + 1) * 1000 * 9.80665));
                }
                // The grid runs south to north, so row R sits at file row HEIGHT - 1 - R, and only
                // the 2048-float chunk holding column C is written on each row.
                file.seek(((long) (HEIGHT - 1 - row) * WIDTH + C / 2048 * 2048) * 4);
                file.write(chunk.array());
            }
        }
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void climateAtLatitudeLongitude() throws IOException {
        try (var climate = source(root.resolve("cache"), true)) {
            // a quarter of the way from row R to R+1, at 500 m
            var c = climate.at(latitude(R + 0.25), longitude(C + 0.5), 500);
            assertEquals(ClimateSource.CFB, c.koppen());
            // 14.95 and 18.95 C, lifted to sea level from 1000 m and 2000 m, lapsed to 500 m
            assertEquals(0.75 * 14.95 + 0.25 * 18.95 + 0.75 * 6.5 + 0.25 * 13 - 3.25, c.meanTemperature(), 1e-6);
            assertEquals(0.75 * 24.95 + 0.25 * 28.95 + 0.75 * 6.5 + 0.25 * 13 - 3.25, c.warmestQuarter(), 1e-6);
            assertEquals(1050, c.precipitation(), 1e-6);
        }
    }

    @Test
    void noDataCornersDropOut() throws IOException {
        try (var climate = source(null, true)) {
            // row R+2 has no temperature, so only row R+1 counts; the nearest class, 255, is none
            var c = climate.at(latitude(R + 1.75), longitude(C), 0);
            // With row R+2 dropped, row R+1 takes all the weight: 18.95 C plus 13 for lifting 2000
            // m to sea level, since the request is at 0 m.
            assertEquals(18.95 + 13, c.meanTemperature(), 1e-6);
            assertEquals(1200, c.precipitation(), 1e-6);
            // The class is not blended: the nearest row to R + 1.75 is R+2, and its 255 gives
            // NO_DATA with no fallback to row R+1.
            assertEquals(ClimateSource.NO_DATA, c.koppen());
            // on row R+2 alone nothing is known
            assertNull(climate.at(latitude(R + 2), longitude(C), 0));
            assertTrue(Double.isNaN(climate.precipitation(latitude(R + 2), longitude(C))));
            // precipitation 0 on row R+3 is real
            c = climate.at(latitude(R + 2.5), longitude(C), 0);
            // Rows R+2 and R+3 each get weight 0.5, but R+2 has no temperature, so row R+3's -3.15
            // C stands alone.
            assertEquals(-3.15, c.meanTemperature(), 1e-6);
            assertEquals(0, c.precipitation(), 1e-9);
            assertEquals(ClimateSource.ET, c.koppen());
            assertEquals(0, climate.precipitation(latitude(R + 2.5), longitude(C)), 1e-9);
        }
    }

    @Test
    void wrapsAtTheAntimeridianAndCoarseReadsTheBandCentre() throws IOException {
        try (var climate = source(null, true)) {
            // halfway between the last column and column 0: 26.95 and 6.95 C, no elevation there
            assertEquals(16.95, climate.at(latitude(R), 180, 0).meanTemperature(), 1e-6);
            assertEquals(16.95, climate.at(latitude(R), -180, 0).meanTemperature(), 1e-6);
            // the band's first row is not stored: coarse reads row R, uninterpolated
            var c = climate.coarse(latitude(R - 15), longitude(C), 100);
            assertEquals(14.95 + 0.0065 * (1000 - 100), c.meanTemperature(), 1e-6);
            assertEquals(1000, c.precipitation(), 1e-6);
            assertEquals(ClimateSource.CFB, c.koppen());
        }
    }

    @Test
    void cachedPiecesServeOfflineAndAMissingFileIsAskedForAgain() throws IOException {
        Path cache = root.resolve("cache");
        // bio1 is moved away so the first lookup fails; moving it back shows the failure is not
        // remembered, because the next lookup fetches the file.
        Path bio1 = root.resolve(HOST + file("bio1"));
        Path away = root.resolve("bio1.tif");
        Files.move(bio1, away);
        double lat = latitude(R + 0.25), lon = longitude(C + 0.5);
        ClimateSource.Climate first;
        try (var climate = source(cache, true)) {
            assertThrows(MissingTerrainException.class, () -> climate.at(lat, lon, 0));
            Files.move(away, bio1);
            first = climate.at(lat, lon, 0);
            assertNotNull(first);
        }
        int asked = server.requests(HOST);
        try (var offline = source(cache, false)) {
            assertEquals(first, offline.at(lat, lon, 0));
            assertThrows(MissingTerrainException.class, () -> offline.at(latitude(R - 100), lon, 0));
        }
        assertEquals(asked, server.requests(HOST));
    }

    /** One layer: 43200 x 20880 one-row Deflate strips; rows R to R+3 stored, the rest empty. */
    private void serve(String variable, short[]... rows) throws IOException {
        var image = TestTiffs.strips(WIDTH, HEIGHT, 1, 16, TestTiffs.UINT).compression(8)
                .geo(-180, 84, 1 / 120.0, 1 / 120.0);
        for (int i = 0; i < rows.length; i++) {
            image.block(R + i, TestTiffs.deflate(TestTiffs.shorts(rows[i])));
        }
        Path file = root.resolve(HOST + file(variable));
        Files.createDirectories(file.getParent());
        Files.write(file, TestTiffs.write(image));
    }

    private static String file(String variable) {
        return "climatologies/1981-2010/bio/CHELSA_" + variable + "_1981-2010_V.2.1.tif";
    }

    private static short[] row(int value) {
        short[] row = new short[WIDTH];
        Arrays.fill(row, (short) value);
        return row;
    }

    /** Latitude where the bilinear row coordinate is {@code row}: whole numbers are pixel centres. */
    private static double latitude(double row) {
        // Whole numbers are centres: row R gives 84 - 4432.5 / 120 ≈ 47.06, the + 0.5 moving from
        // a pixel's top edge to its centre.
        return 84 - (row + 0.5) / 120;
    }

    private static double longitude(double column) {
        return -180 + (column + 0.5) / 120;
    }

    private ClimateSource source(Path cache, boolean network) throws IOException {
        return new ClimateSource(base, cache, network, 8, 2, Duration.ofSeconds(10));
    }
}

/*
 * Supplies GSI elevation tiles to the MercatorTileLayer base: pieces names the PNG URLs a tile
 * needs, and decode turns a fetched PNG into 256×256 metres, stored row by row. Each pixel holds a
 * 24-bit signed centimetre code, with one code reserved for no data.
 */
package io.lordalix.geography.globe;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** Japanese elevation from the Geospatial Information Authority of Japan's elevation tiles. */
public final class GsiElevation extends MercatorTileLayer {
    public static final String DATASET_ID = "gsi-dem-v1";
    public static final String ATTRIBUTION = "Japan: source, Geospatial Information Authority of " +
            "Japan (GSI) website, elevation tiles (Public Data License 1.0), processed by " +
            "Earth Platform";
    public static final URI GSI_TILES = URI.create("https://cyberjapandata.gsi.go.jp/xyz/");
    public static final int MIN_ZOOM = 12;
    static final int MODEL_ZOOM = 14;
    private static final int NO_DATA = 1 << 23;
    private static final TileCoverage COVERAGE = TileCoverage.load("gsi-dem-v1.txt");

    private final URI base;

    public GsiElevation(URI base, Path cacheRoot, boolean allowNetwork,
                        int maxTilesInMemory, int maxConcurrentTransfers, Duration timeout) throws IOException {
        super(DATASET_ID, "GSI elevation", "earth-gsi-io", COVERAGE, MIN_ZOOM,
                cacheRoot, allowNetwork, maxTilesInMemory, maxConcurrentTransfers, timeout);
        // URI.resolve would drop the last path segment of a base without a trailing slash.
        if (!base.toString().endsWith("/")) {
            throw new IllegalArgumentException("GSI base URI must end with /");
        }
        this.base = base;
    }

    @Override
    List<Piece> pieces(int zoom, int x, int y) {
        // At MODEL_ZOOM and below only the dem_png product is used. Above it, the dem5a_png tile
        // is paired with its dem_png ancestor at MODEL_ZOOM, found by shifting; at zoom 15, x
        // 29100 maps to 14550.
        if (zoom <= MODEL_ZOOM) {
            return List.of(piece("dem_png", zoom, x, y));
        }
        int shift = zoom - MODEL_ZOOM;
        return List.of(piece("dem5a_png", zoom, x, y), piece("dem_png", MODEL_ZOOM, x >> shift, y >> shift));
    }

    private Piece piece(String product, int zoom, int x, int y) {
        return new Piece(product, zoom, x, y, base.resolve(product + "/" + zoom + "/" + x + "/" + y + ".png"));
    }

    @Override
    float[] decode(Piece piece, byte[] bytes) throws IOException {
        return decode(bytes);
    }

    static float[] decode(byte[] png) throws IOException {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(png));
        } catch (RuntimeException malformed) {
            throw new IOException("Malformed GSI tile", malformed);
        }
        if (image == null) throw new IOException("Not a readable GSI tile");
        if (image.getWidth() != 256 || image.getHeight() != 256) {
            throw new IOException("Unexpected GSI tile size " + image.getWidth() + "x" + image.getHeight());
        }
        // getRGB returns ARGB ints; masking with 0xffffff drops alpha and leaves the 24-bit code.
        int[] rgb = image.getRGB(0, 0, 256, 256, null, 0, 256);
        float[] metres = new float[256 * 256];
        for (int i = 0; i < rgb.length; i++) metres[i] = metres(rgb[i] & 0xffffff);
        return metres;
    }

    /** Decodes a 24-bit signed RGB code in centimetres; the no-data code becomes NaN. */
    static float metres(int code) {
        if (code == NO_DATA) return Float.NaN;
        // Codes above 1<<23 are negative in two's complement: 100 gives 1.00 m, while 0xffff9c
        // minus 1<<24 is -100, giving -1.00 m.
        return (float) ((code < NO_DATA ? code : code - (1 << 24)) * 0.01);
    }
}

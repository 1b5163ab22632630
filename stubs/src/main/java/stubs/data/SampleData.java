// A stand-in's helper (part of the example host, not of the mod): writes the plainest data folder that the mod's
// Earth generator works from, for DataServer to serve. The relief and the climate are synthetic.
package stubs.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * {@code java -cp stubs/target/classes stubs.data.SampleData <folder> [latitude longitude [km]]} writes, laid out as
 * {@code <host>/<path>} for {@link DataServer}:
 * <ul>
 * <li>Terrarium tiles {@code z/x/y.png} at zooms 0 to 15 around the place (Yosemite Valley by default) from a
 * synthetic relief: hills of crossed sines about 600 m high, falling away past 10 km into a sea below 0 m. Zoom 15
 * covers {@code km} (2.5 by default) either way, each coarser zoom twice as far, up to 24 km down to zoom 11 and
 * 120 km below: the reaches the generator fetches around a player ({@code EarthGenerator.prepare}: 2.3 km at zoom 15
 * out to 17.6 km at zoom 11; the streams drain the zoom-10 tiles next to the player's; the far stand-ins read zoom 9
 * out to about 118 km, {@code EarthGenerator.preparePreview}). The landing search looks 2048 blocks around the home
 * for the sea, so zoom 15 needs about 2.3 km: less leaves new players held. Heights are whole metres (B = 0).
 * <li>The four CHELSA layers as {@code ClimateSource.parse} reads them: 43200 x 20880 16-bit samples, one deflated
 * strip per row with the horizontal predictor. A strip of no bytes does not read as empty there (it fails the
 * generation), so every row has one; the rows of one degree of latitude share it, which keeps each file at 140 kB.
 * The climate is a plain one that cools away from the equator, with a Köppen class to match.
 * <li>The CHELSA elevation {@code input/dem_geo.sdat} at its full size (3.6 GB) as a sparse file of zeros, which
 * takes no room on disk: sea level everywhere, so the climate values are sea-level values.
 * </ul>
 * Every other layer (land cover, canopy, surface water, imagery, Copernicus, USGS, REMA, HRDEM, IGN, GSI) is left
 * out: the server answers 404, and each of those sources reads a 404 as no data there ({@code .none}).
 */
public final class SampleData {
    static final String TERRARIUM = "s3.amazonaws.com/elevation-tiles-prod/terrarium/";
    static final String CHELSA = "os.zhdk.cloud.switch.ch/chelsav2/GLOBAL/";
    private static final int WIDTH = 43200, HEIGHT = 20880, PER_DEGREE = 120;

    private SampleData() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3 && args.length != 4) {
            System.err.println("usage: SampleData <folder> [latitude longitude [km]]");
            System.exit(2);
        }
        double latitude = args.length > 1 ? Double.parseDouble(args[1]) : 37.724;
        double longitude = args.length > 1 ? Double.parseDouble(args[2]) : -119.6365;
        int tiles = write(Path.of(args[0]), latitude, longitude, args.length > 3 ? Double.parseDouble(args[3]) : 2.5);
        System.out.println(tiles + " elevation tiles and the climate written to " + args[0]);
    }

    /** Writes the folder around a place, zoom 15 reaching {@code km} either way; gives the number of tiles. */
    public static int write(Path folder, double latitude, double longitude, double km) throws IOException {
        int count = 0;
        for (int zoom = 0; zoom <= 15; zoom++) {
            double reach = Math.min(zoom > 10 ? 24 : 120, km * (1 << 15 - zoom)), n = 1 << zoom;
            double dLat = reach / 110.574, dLon = reach / (111.320 * Math.cos(Math.toRadians(latitude)));
            int x0 = (int) Math.floor(tileX(longitude - dLon, n)), x1 = (int) Math.floor(tileX(longitude + dLon, n));
            int y0 = (int) Math.floor(tileY(latitude + dLat, n)), y1 = (int) Math.floor(tileY(latitude - dLat, n));
            for (int ty = Math.max(0, y0); ty <= Math.min(n - 1, y1); ty++) {
                for (int tx = x0; tx <= x1; tx++) {
                    int x = Math.floorMod(tx, (int) n);
                    Path file = folder.resolve(TERRARIUM + zoom + "/" + x + "/" + ty + ".png");
                    Files.createDirectories(file.getParent());
                    Files.write(file, tile(zoom, x, ty, latitude, longitude));
                    count++;
                }
            }
        }
        for (String layer : new String[] {"kg2", "bio1", "bio10", "bio12"}) {
            Path file = folder.resolve(CHELSA + "climatologies/1981-2010/bio/CHELSA_" + layer + "_1981-2010_V.2.1.tif");
            Files.createDirectories(file.getParent());
            Files.write(file, climate(layer));
        }
        Path dem = folder.resolve(CHELSA + "input/dem_geo.sdat");
        Files.createDirectories(dem.getParent());
        Files.deleteIfExists(dem);
        try (RandomAccessFile out = new RandomAccessFile(dem.toFile(), "rw")) {
            out.setLength((long) WIDTH * HEIGHT * Float.BYTES);
        }
        return count;
    }

    /** The synthetic ground in metres at a place, around a home: hills, and a sea from about 17 km out. */
    public static double metres(double latitude, double longitude, double homeLatitude, double homeLongitude) {
        double east = (((longitude - homeLongitude) % 360 + 540) % 360 - 180) * 111.320 * Math.cos(Math.toRadians(homeLatitude));
        double north = (latitude - homeLatitude) * 110.574, km = Math.hypot(east, north);
        double hills = 600 + 300 * Math.sin(2 * Math.PI * east / 6) * Math.cos(2 * Math.PI * north / 8)
                + 100 * Math.sin(2 * Math.PI * (east + 2 * north) / 2.5);
        return Math.max(-4000, hills - 80 * Math.max(0, km - 10));
    }

    /** One 256-pixel Terrarium tile: m = R * 256 + G + B / 256 - 32768, sampled at pixel centres. */
    static byte[] tile(int zoom, int x, int y, double homeLatitude, double homeLongitude) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        double n = 1 << zoom;
        for (int j = 0; j < 256; j++) {
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (j + 0.5) / 256) / n))));
            for (int i = 0; i < 256; i++) {
                double longitude = (x + (i + 0.5) / 256) / n * 360 - 180;
                double v = metres(latitude, longitude, homeLatitude, homeLongitude) + 32768;
                int whole = (int) Math.floor(v);
                // Blue always stays 0, so each height is floored to a whole metre. Real Terrarium
                // tiles carry the fraction in the blue channel, in steps of 1/256 m.
                image.setRGB(i, j, whole >> 8 << 16 | (whole & 255) << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static double tileX(double longitude, double n) {
        return (longitude + 180) / 360 * n;
    }

    private static double tileY(double latitude, double n) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * n;
    }

    /**
     * A CHELSA layer as a little-endian classic TIFF: one 16-bit row per strip, deflated with the horizontal
     * predictor, every row of one degree of latitude pointing at the same strip.
     */
    static byte[] climate(String layer) {
        int degrees = HEIGHT / PER_DEGREE, entries = 11, arrays = 8 + 2 + entries * 12 + 4;
        int counts = arrays + HEIGHT * 4, scale = counts + HEIGHT * 2, tie = scale + 24, strips = tie + 48;
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int[] at = new int[degrees], size = new int[degrees];
        for (int band = 0; band < degrees; band++) {
            double latitude = 84 - band - 0.5, temperature = 28 - 0.0095 * latitude * latitude;
            double warmest = temperature + 0.25 * Math.abs(latitude);
            int value = switch (layer) {
                case "bio1" -> (int) Math.round((temperature + 273.15) * 10);
                case "bio10" -> (int) Math.round((warmest + 273.15) * 10);
                case "bio12" -> (int) Math.round((400 + 1600 * Math.pow(Math.cos(Math.toRadians(latitude)), 2)) * 10);
                default -> warmest < 0 ? 31 : warmest < 10 ? 30 : temperature < 0 ? 20 : temperature < 10 ? 19
                        : temperature < 18 ? 10 : 1; // EF, ET, Dfc, Dfb, Cfb, Af
            };
            byte[] row = new byte[WIDTH * 2]; // the predictor leaves the first sample and zero differences
            row[0] = (byte) value;
            row[1] = (byte) (value >> 8);
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(row);
            deflater.finish();
            byte[] buffer = new byte[4096];
            int length = deflater.deflate(buffer);
            deflater.end();
            at[band] = strips + blocks.size();
            size[band] = length;
            blocks.write(buffer, 0, length);
        }
        ByteBuffer out = ByteBuffer.allocate(strips + blocks.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) entries);
        entry(out, 256, 4, 1, WIDTH);
        entry(out, 257, 4, 1, HEIGHT);
        entry(out, 258, 3, 1, 16);
        entry(out, 259, 3, 1, 8);
        entry(out, 273, 4, HEIGHT, arrays);
        entry(out, 277, 3, 1, 1);
        entry(out, 278, 4, 1, 1);
        entry(out, 279, 3, HEIGHT, counts);
        entry(out, 317, 3, 1, 2);
        // These two GeoTIFF tags give the pixel size and the tie point, but no GeoKeyDirectory tag
        // is written. Unlike a full GeoTIFF, the file declares no coordinate system, so a reader
        // must assume the degrees themselves.
        entry(out, 33550, 12, 3, scale);
        entry(out, 33922, 12, 6, tie);
        out.putInt(0);
        for (int row = 0; row < HEIGHT; row++) out.putInt(at[row / PER_DEGREE]);
        for (int row = 0; row < HEIGHT; row++) out.putShort((short) size[row / PER_DEGREE]);
        out.putDouble(1.0 / PER_DEGREE).putDouble(1.0 / PER_DEGREE).putDouble(0);
        out.putDouble(0).putDouble(0).putDouble(0).putDouble(-180).putDouble(84).putDouble(0);
        out.put(blocks.toByteArray());
        return out.array();
    }

    private static void entry(ByteBuffer out, int tag, int type, int count, int value) {
        out.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3 && count == 1) out.putShort((short) value).putShort((short) 0);
        else out.putInt(value);
    }
}

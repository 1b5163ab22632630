package io.lordalix.geography.globe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Which cells have detailed coverage, read from a resource with one line per listed tile: its x and y at {@link #LIST_ZOOM} and a
 * hex bitmap of the covered cells at {@link #CELL_ZOOM} inside it.
 */
final class TileCoverage {
    static final int LIST_ZOOM = 8; // zoom of the listed tiles
    static final int CELL_ZOOM = 12; // zoom of the bits inside each listed tile

    /**
     * SIDE is 16 at these zooms, so each line carries 256 bits: 64 hex digits, held in 4 longs.
     */
    private static final int SIDE = 1 << (CELL_ZOOM - LIST_ZOOM);

    private final Map<Long, long[]> tiles;

    private TileCoverage(Map<Long, long[]> tiles) {
        this.tiles = tiles;
    }

    static TileCoverage load(String resource) {
        Map<Long, long[]> tiles = new HashMap<>();
        try (InputStream raw = TileCoverage.class.getResourceAsStream(resource)) {
            if (raw == null) throw new IOException("Missing " + resource);
            BufferedReader in = new BufferedReader(new InputStreamReader(raw, StandardCharsets.US_ASCII));
            for (String line; (line = in.readLine()) != null;) {
                if (line.isBlank()) continue;
                // Fields must be separated by single spaces; a double space yields an empty field
                // and fails the length check.
                String[] parts = line.trim().split(" ");
                if (parts.length != 3 || parts[2].length() != SIDE * SIDE / 4)
                    throw new IOException("Bad coverage line '" + line + "'");
                long[] bits = new long[SIDE * SIDE / 64];
                // Sixteen hex digits to a word.
                for (int i = 0; i < bits.length; i++)
                    bits[i] = Long.parseUnsignedLong(parts[2].substring(i * 16, i * 16 + 16), 16);
                // A tile listed twice keeps the later line's bits.
                tiles.put(key(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])), bits);
            }
        } catch (IOException | RuntimeException failure) {
            // A missing or malformed list fails rather than reading as empty.
            throw new UncheckedIOException("Could not read the coverage list " + resource,
                    failure instanceof IOException ioFailure ? ioFailure : new IOException(failure));
        }
        // The coverage map is immutable after loading.
        return new TileCoverage(Map.copyOf(tiles));
    }

    /** Whether any covered cell lies within this tile. */
    boolean covers(int zoom, int x, int y) {
        if (zoom >= CELL_ZOOM) {
            // At and above the cell zoom the tile lies within a single cell.
            int shift = zoom - CELL_ZOOM;
            return cell(x >> shift, y >> shift);
        }
        if (zoom <= LIST_ZOOM) {
            int shift = LIST_ZOOM - zoom;
            // Low zooms scan every listed tile, so cost grows with the list length.
            for (long key : tiles.keySet()) {
                int tx = (int) (key >> 32), ty = (int) key;
                if (tx >> shift == x && ty >> shift == y) return true;
            }
            return false;
        }
        int shift = zoom - LIST_ZOOM;
        // Example: at zoom 10, shift is 2, and each tile spans 4×4 cells of its listed tile,
        // starting at (x & 3) * 4.
        int side = SIDE >> shift;
        long[] bits = tiles.get(key(x >> shift, y >> shift));
        if (bits == null) return false;
        int left = (x & ((1 << shift) - 1)) * side, top = (y & ((1 << shift) - 1)) * side;
        for (int j = top; j < top + side; j++)
            for (int i = left; i < left + side; i++)
                if (bit(bits, i, j)) return true;
        return false;
    }

    private boolean cell(int x, int y) {
        long[] bits = tiles.get(key(x / SIDE, y / SIDE));
        return bits != null && bit(bits, x % SIDE, y % SIDE);
    }

    private static boolean bit(long[] bits, int i, int j) {
        int at = j * SIDE + i;
        // Bits are row-major, most significant first: cell (0, 1) is at index 16, which is bit 47
        // of word 0.
        return (bits[at >> 6] >>> (63 - (at & 63)) & 1L) != 0;
    }

    private static long key(int x, int y) {
        // Masking y keeps a negative y from overwriting the x half.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }
}

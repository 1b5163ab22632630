/*
 * Loads country border polygons once from a gzipped binary resource and answers which country
 * contains a coordinate and which country a typed name refers to, both by linear scans. all()
 * builds the list lazily under double-checked locking on a volatile field, and at() and find()
 * both go through it. The file holds a four-byte header, a country count, then per country a UTF-8
 * name and rings whose points are zigzag delta varints. Any read or decode failure is logged and
 * leaves an empty list, so at() then returns null and find() returns empty.
 */
package io.lordalix.minecraft.cubic.play;

import io.lordalix.minecraft.LordaLixMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

/**
 * Country borders, read from a gzipped resource of zigzag delta-varint
 * coordinates at 1/10000 degree. Queries are plain ray casts with no index.
 */
public final class EarthCountries {

    /** One country: rings as interleaved longitude/latitude in 1/10000 degree. */
    public record Country(String name, double south, double west, double north, double east, List<int[]> rings) {
        /**
         * The bounding box, in degrees, rejects most points cheaply before the ring walk.
         */
        boolean contains(double latitude, double longitude) {
            if (latitude < south || latitude > north || longitude < west || longitude > east) {
                return false;
            }
            // Scales degrees to ring units, e.g. latitude 48.8566 becomes 488566.
            double x = longitude * 10_000.0;
            double y = latitude * 10_000.0;
            boolean inside = false;
            for (int[] ring : rings) {
                // j starts on the last x,y pair so the first edge runs from the last vertex back
                // to the first, closing the ring. The even-odd count runs across all rings, so a
                // ring lying inside another flips the point back to outside.
                for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
                    double xi = ring[i], yi = ring[i + 1], xj = ring[j], yj = ring[j + 1];
                    // An edge counts when it straddles the horizontal line through the point and
                    // crosses it to the right of the point. The half-open comparison counts a
                    // vertex on the line once, and straddling means yi differs from yj, so the
                    // division never divides by zero.
                    if (yi > y != yj > y && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
            }
            return inside;
        }
    }

    /**
     * Being volatile, a thread that reads a non-null value also sees the fully built list.
     */
    private static volatile List<Country> countries;

    private EarthCountries() {
    }

    public static List<Country> all() {
        // The field is read once into a local, and re-checked under the lock so only one thread
        // runs load().
        List<Country> loaded = countries;
        if (loaded == null) {
            synchronized (EarthCountries.class) {
                if (countries == null) {
                    countries = load();
                }
                loaded = countries;
            }
        }
        return loaded;
    }

    /** The first country whose borders contain a coordinate, or null. */
    @Nullable
    public static Country at(double latitude, double longitude) {
        // File order decides which country wins where borders overlap.
        for (Country country : all()) {
            if (country.contains(latitude, longitude)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Looks a country up by name: case and anything but letters and digits ignored,
     * an unambiguous prefix accepted.
     */
    public static Optional<Country> find(String query) {
        // For example, "Côte d'Ivoire" becomes "côtedivoire".
        String wanted = simple(query);
        if (wanted.isEmpty()) {
            return Optional.empty();
        }
        Country start = null;
        int starts = 0;
        for (Country country : all()) {
            String name = simple(country.name());
            // An exact match returns at once, even when other names share it as a prefix.
            // Otherwise, a prefix that fits two or more names gives empty.
            if (name.equals(wanted)) {
                return Optional.of(country);
            }
            if (name.startsWith(wanted)) {
                start = country;
                starts++;
            }
        }
        return starts == 1 ? Optional.of(start) : Optional.empty();
    }

    private static String simple(String text) {
        // \p{L} keeps letters of any script, but only ASCII digits survive.
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}0-9]", "");
    }

    private static List<Country> load() {
        try (InputStream in = EarthCountries.class.getResourceAsStream("/lordalix/countries.bin")) {
            if (in == null) {
                throw new IOException("countries.bin is missing from the jar");
            }
            // The whole decompressed file is held in memory. at is a one-element cursor, so
            // varint() can advance it for the caller.
            byte[] data = new GZIPInputStream(in).readAllBytes();
            // Reading starts just past the four-byte header.
            int[] at = {4};
            if (data.length < 4 || data[0] != 'E' || data[1] != 'P' || data[2] != 'C' || data[3] != '1') {
                throw new IOException("not a country file");
            }
            int count = (int) varint(data, at);
            List<Country> list = new ArrayList<>(count);
            for (int c = 0; c < count; c++) {
                // The name length is a count of UTF-8 bytes, not characters.
                int length = (int) varint(data, at);
                String name = new String(data, at[0], length, StandardCharsets.UTF_8);
                at[0] += length;
                int ringCount = (int) varint(data, at);
                List<int[]> rings = new ArrayList<>(ringCount);
                int west = Integer.MAX_VALUE, east = Integer.MIN_VALUE;
                int south = Integer.MAX_VALUE, north = Integer.MIN_VALUE;
                for (int r = 0; r < ringCount; r++) {
                    int points = (int) varint(data, at);
                    int[] ring = new int[points * 2];
                    // Each ring starts from zero and adds each decoded delta to the previous
                    // point.
                    long x = 0, y = 0;
                    for (int p = 0; p < points; p++) {
                        x += unzig(varint(data, at));
                        y += unzig(varint(data, at));
                        ring[2 * p] = (int) x;
                        ring[2 * p + 1] = (int) y;
                        west = Math.min(west, (int) x);
                        east = Math.max(east, (int) x);
                        south = Math.min(south, (int) y);
                        north = Math.max(north, (int) y);
                    }
                    rings.add(ring);
                }
                // The bounds are converted from 1/10000 degree back to degrees to match
                // contains().
                list.add(new Country(name, south / 10_000.0, west / 10_000.0, north / 10_000.0, east / 10_000.0,
                        List.copyOf(rings)));
            }
            return List.copyOf(list);
        } catch (IOException | RuntimeException e) {
            LordaLixMod.LOGGER.warn("Country borders could not be read: {}", e.toString());
            return List.of();
        }
    }

    /**
     * Each byte adds its low seven bits, lowest group first, while a set high bit means more bytes
     * follow. For example, 0xAC 0x02 decodes to 44 + (2 << 7) = 300.
     */
    private static long varint(byte[] data, int[] at) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = data[at[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /**
     * Maps 0, 1, 2, 3 back to 0, -1, 1, -2. For example, 3 gives (3 >>> 1) ^ -1 = -2.
     */
    private static long unzig(long n) {
        return (n >>> 1) ^ -(n & 1);
    }
}

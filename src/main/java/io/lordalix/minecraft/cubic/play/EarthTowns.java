/*
 * Looks up towns from a gzip-packed resource, either by name or by nearness to a coordinate. The
 * resource is decoded once, lazily and under a lock, into one byte array, a table of region names
 * and the byte offset of each town record. Each query re-parses records from those offsets instead
 * of building objects up front. Lengths and numbers are base-128 varints, and coordinates are
 * zigzag-encoded thousandths of a degree.
 */
package io.lordalix.minecraft.cubic.play;

import io.lordalix.minecraft.LordaLixMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

public final class EarthTowns
{
    public record Town(String name, String region, double latitude, double longitude)
    {
        public String label()
        {
            return this.name + ", " + this.region;
        }
    }

    /**
     * data is the whole decompressed file, regions is the shared name table that records index
     * into, and starts holds the offset where each town record begins in data.
     */
    private record Packed(byte[] data, String[] regions, int[] starts)
    {
    }

    /**
     * Volatile so that the double-checked load in packed() hands other threads a fully built
     * Packed.
     */
    private static volatile Packed packed;

    private EarthTowns()
    {
    }

    /**
     * Text after the first comma filters by region substring, so "Paris, Texas" searches for
     * "paris" within regions containing "texas". Exact hits come first, then prefix hits, then
     * inner hits, and the result is cut to limit.
     */
    public static List<Town> search(String query, int limit)
    {
        int comma = query.indexOf(',');
        String wanted = simple(comma < 0 ? query : query.substring(0, comma));
        String where = comma < 0 ? "" : simple(query.substring(comma + 1));

        if (wanted.isEmpty() || limit <= 0)
            return List.of();

        Packed towns = packed();
        byte[] key = wanted.getBytes(StandardCharsets.US_ASCII);
        List<Town> same = new ArrayList<>();
        List<Town> starts = new ArrayList<>();
        List<Town> holds = new ArrayList<>();
        int[] at = new int[1];

        for (int start : towns.starts)
        {
            // The scan stops only when exact hits fill the limit, because a later record could
            // still be exact and outrank lesser hits already kept.
            if (same.size() >= limit)
                break;

            at[0] = start;
            int nameLength = (int) varint(towns.data, at);
            int nameAt = at[0];
            at[0] += nameLength;
            int keyLength = (int) varint(towns.data, at);
            int keyAt = at[0];

            // Towns without a stored search key are matched against their folded name
            int found = keyLength == 0
                ? find(towns.data, nameAt, nameLength, key, true)
                : find(towns.data, keyAt, keyLength, key, false);

            if (found == NONE)
                continue;

            List<Town> into = found == SAME ? same : found == STARTS ? starts : holds;

            // Prefix and inner hits are capped together at 4 * limit, but the scan goes on looking
            // for exact hits.
            if (into != same && starts.size() + holds.size() >= 4 * limit)
                continue;

            // Steps over the key bytes to reach the region index. Coordinates are decoded only for
            // towns that are kept.
            at[0] = keyAt + keyLength;
            String region = towns.regions[(int) varint(towns.data, at)];

            if (where.isEmpty() || simple(region).contains(where))
            {
                double latitude = unzig(varint(towns.data, at)) / 1000.0;
                double longitude = unzig(varint(towns.data, at)) / 1000.0;
                into.add(new Town(
                    new String(towns.data, nameAt, nameLength, StandardCharsets.UTF_8),
                    region, latitude, longitude));
            }
        }

        List<Town> all = new ArrayList<>(same);
        all.addAll(starts);
        all.addAll(holds);

        return List.copyOf(all.subList(0, Math.min(limit, all.size())));
    }

    /**
     * Uses a flat approximation in degrees: km / 111.2 gives degrees of latitude, so 50 km reaches
     * about 0.45 degrees. Longitude gaps are scaled by cos(latitude), floored at 0.01 near the
     * poles. Returns null when no town lies strictly inside the radius or when the list failed to
     * load.
     */
    @Nullable
    public static Town nearest(double latitude, double longitude, double km)
    {
        Packed towns = packed();
        double shrink = Math.max(0.01, Math.cos(Math.toRadians(latitude)));
        double reach = km / 111.2;
        double best = reach * reach;
        int bestAt = -1;
        int[] at = new int[1];

        for (int start : towns.starts)
        {
            at[0] = start;
            // Skips the name, the search key and the region index to reach the latitude.
            skip(towns.data, at);
            skip(towns.data, at);
            varint(towns.data, at);

            double dLat = unzig(varint(towns.data, at)) / 1000.0 - latitude;

            // A cheap latitude-only rejection, done before the longitude is decoded.
            if (Math.abs(dLat) > reach)
                continue;

            // Wrap the longitude difference around the date line and scale it by latitude
            double dLon = unzig(varint(towns.data, at)) / 1000.0 - longitude;
            // For example, 179.5 minus -179.5 gives 359, which wraps to -1.
            dLon -= 360.0 * Math.rint(dLon / 360.0);
            dLon *= shrink;

            double d = dLat * dLat + dLon * dLon;

            // The strict comparison keeps the first town on ties and excludes towns exactly at the
            // radius.
            if (d < best)
            {
                best = d;
                bestAt = start;
            }
        }

        if (bestAt < 0)
            return null;

        // Only the winning record is fully decoded, by walking it again from its offset.
        at[0] = bestAt;
        int nameLength = (int) varint(towns.data, at);
        int nameAt = at[0];
        at[0] += nameLength;
        skip(towns.data, at);

        String region = towns.regions[(int) varint(towns.data, at)];

        return new Town(
            new String(towns.data, nameAt, nameLength, StandardCharsets.UTF_8),
            region,
            unzig(varint(towns.data, at)) / 1000.0,
            unzig(varint(towns.data, at)) / 1000.0
        );
    }

    public static int count()
    {
        return packed().starts.length;
    }

    /**
     * Match ranks returned by find, with larger values meaning better matches.
     */
    private static final int NONE = 0;
    private static final int HOLDS = 1;
    private static final int STARTS = 2;
    private static final int SAME = 3;

    /**
     * With a stored key, find does a byte-for-byte substring search, and the earliest hit decides:
     * a hit at offset 0 is SAME when the lengths are equal and STARTS otherwise, and a later hit
     * is HOLDS. With folding, the name's letters and digits are compared and every other byte is
     * skipped, so "St. Louis" is SAME for the key "stlouis".
     */
    private static int find(byte[] data, int from, int length, byte[] key, boolean fold)
    {
        if (!fold)
        {
            if (length < key.length)
                return NONE;

            for (int start = 0; start + key.length <= length; ++start)
            {
                int k = 0;

                while (k < key.length && data[from + start + k] == key[k])
                    ++k;

                if (k == key.length)
                    return start > 0 ? HOLDS : length == key.length ? SAME : STARTS;
            }

            return NONE;
        }

        boolean first = true;

        for (int start = 0; start < length; ++start)
        {
            // A candidate start must be a kept byte, so a match never begins on punctuation.
            if (fold(data[from + start]) == 0)
                continue;

            int k = 0;
            int i = start;

            while (k < key.length && i < length)
            {
                int c = fold(data[from + i]);
                ++i;

                if (c == 0)
                    continue;

                if (c != key[k])
                    break;

                ++k;
            }

            if (k == key.length)
            {
                if (!first)
                    return HOLDS;

                // The match reached the end of the key from the first kept byte, so any kept byte
                // after it means a prefix hit.
                for (; i < length; ++i)
                {
                    if (fold(data[from + i]) != 0)
                        return STARTS;
                }

                return SAME;
            }

            // Once the attempt from the first kept byte fails, any later match can only rank as
            // HOLDS.
            first = false;
        }

        return NONE;
    }

    /**
     * Multibyte UTF-8 bytes are negative as Java bytes, so they fail every range check and are
     * ignored like punctuation.
     */
    private static int fold(byte b)
    {
        if (b >= 'a' && b <= 'z' || b >= '0' && b <= '9') return b;
        if (b >= 'A' && b <= 'Z') return b + ('a' - 'A');
        return 0;
    }

    /**
     * NFD splits an accented letter into its base letter and a combining mark, which the regex
     * then removes, so "Zürich" becomes "zurich". Characters with no ASCII base vanish entirely.
     */
    static String simple(String text)
    {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]", "");
    }

    private static Packed packed()
    {
        Packed loaded = packed;

        if (loaded == null)
        {
            synchronized (EarthTowns.class)
            {
                if (packed == null)
                    packed = load();

                loaded = packed;
            }
        }

        return loaded;
    }

    /**
     * Any failure is logged and replaced by an empty list, so later queries return nothing instead
     * of throwing. This covers a missing resource, a wrong four-byte tag, or truncated data that
     * raises an index exception. Because the empty result is cached, loading is not retried.
     */
    private static Packed load()
    {
        try (InputStream in = EarthTowns.class.getResourceAsStream("/lordalix/towns.bin"))
        {
            if (in == null)
                throw new IOException("towns.bin is missing from the jar");

            byte[] data = new GZIPInputStream(in).readAllBytes();

            if (data.length < 4 || data[0] != 'E' || data[1] != 'P' || data[2] != 'T' || data[3] != '1')
                throw new IOException("not a town file");

            int[] at = new int[] { 4 };
            String[] regions = new String[(int) varint(data, at)];

            for (int r = 0; r < regions.length; ++r)
            {
                int length = (int) varint(data, at);
                regions[r] = new String(data, at[0], length, StandardCharsets.UTF_8);
                at[0] += length;
            }

            int[] starts = new int[(int) varint(data, at)];

            // Each town: name, search key, region index, latitude, longitude
            for (int t = 0; t < starts.length; ++t)
            {
                // Records vary in length, so each offset is found by walking every record once.
                starts[t] = at[0];
                skip(data, at);
                skip(data, at);
                varint(data, at);
                varint(data, at);
                varint(data, at);
            }

            return new Packed(data, regions, starts);
        }
        catch (IOException | RuntimeException failure)
        {
            LordaLixMod.LOGGER.warn("The town list could not be read: {}", failure.toString());

            return new Packed(new byte[0], new String[0], new int[0]);
        }
    }

    private static void skip(byte[] data, int[] at)
    {
        int length = (int) varint(data, at);
        at[0] += length;
    }

    /**
     * Reads little-endian base-128: each byte adds its low 7 bits, and a set high bit means more
     * bytes follow. For example, 0xAC 0x02 gives 44 + (2 << 7) = 300. The method advances at past
     * the bytes it reads.
     */
    private static long varint(byte[] data, int[] at)
    {
        long value = 0;

        for (int shift = 0; ; shift += 7)
        {
            int b = data[at[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;

            if ((b & 0x80) == 0)
                return value;
        }
    }

    /**
     * Maps 0, 1, 2, 3, 4, 5 to 0, -1, 1, -2, 2, -3, so small negative coordinates stay short.
     */
    private static long unzig(long n)
    {
        return (n >>> 1) ^ -(n & 1);
    }
}

/*
 * Serializes a BareEarth.Field into a deflate-compressed byte array, and reads one back from a
 * file, guarded by a format number and a digest of the inputs. write emits the format, the digest,
 * and then two presence flags, each followed by its grids. read expects that same order and the
 * fixed grid length. read answers null for a missing or non-regular file, a mismatched format or
 * digest, or any read or decompression failure, treating each of these as a miss. A stored field
 * with neither part present reads back as BareEarth.NONE.
 */
package io.lordalix.geography.globe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

final class BareEarthCache {

    /**
     * read rejects a stream whose leading int differs, so a layout change made without changing
     * this value would let old files be misread.
     */
    static final int FORMAT = 2;

    /** Number of samples in each stored grid. */
    private static final int SAMPLES = 16900;

    private BareEarthCache() {}

    /**
     * Mixes in the array length, then each float's raw bit pattern in order, then code packed
     * little-endian into 64-bit words with the last word zero-padded. Each word gets an
     * xor-then-multiply step, and a final shift-xor spreads the high bits down. Raw bits make -0.0
     * and 0.0, and differing NaN payloads, hash differently.
     */
    static long digest(float[] dem, byte[] code) {
        long h = 0x9E3779B97F4A7C15L ^ dem.length;
        for (float v : dem) {
            h = (h ^ Float.floatToRawIntBits(v)) * 0x100000001B3L;
        }
        for (int i = 0; i < code.length; i += 8) {
            long word = 0;
            for (int b = 0; b < 8 && i + b < code.length; b++) {
                word |= (code[i + b] & 0xFFL) << (8 * b);
            }
            h = (h ^ word) * 0x100000001B3L;
        }
        return h ^ (h >>> 29);
    }

    /**
     * Grids are written with no length prefix, so each must hold SAMPLES entries for read to line
     * up. weight and water go out only alongside ground, and smooth and band only alongside delta.
     */
    static byte[] write(BareEarth.Field field, long digest) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(bytes), 1 << 16))) {
            out.writeInt(FORMAT);
            out.writeLong(digest);
            out.writeBoolean(field.ground() != null);
            if (field.ground() != null) {
                floats(out, field.ground());
                out.write(field.weight());
                out.write(field.water());
            }
            out.writeBoolean(field.delta() != null);
            if (field.delta() != null) {
                floats(out, field.delta());
                floats(out, field.smooth());
                out.write(field.band());
            }
        }
        // Taken only after the try block has closed the chain, which flushes the buffer and
        // finishes the deflate stream; reading it inside the block would yield a truncated result.
        return bytes.toByteArray();
    }

    static BareEarth.Field read(Path path, long digest) {
        // Symbolic links and anything other than a regular file count as a miss.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        DiskCache.used(path);
        try (InputStream file = Files.newInputStream(path);
                var in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(file), 1 << 16))) {
            // Evaluated left to right, so the digest is read only when the format matches.
            if (in.readInt() != FORMAT || in.readLong() != digest) {
                return null;
            }
            float[] ground = null, delta = null, smooth = null;
            byte[] weight = null, water = null, band = null;
            if (in.readBoolean()) {
                ground = floats(in);
                weight = bytes(in);
                water = bytes(in);
            }
            if (in.readBoolean()) {
                delta = floats(in);
                smooth = floats(in);
                band = bytes(in);
            }
            return ground == null && delta == null
                    ? BareEarth.NONE
                    : new BareEarth.Field(ground, weight, water, delta, smooth, band);
        } catch (IOException | UncheckedIOException corrupt) {
            // A truncated stream ends in EOFException and malformed deflate data in an
            // IOException; both become a miss instead of propagating.
            return null;
        }
    }

    private static void floats(DataOutputStream out, float[] values) throws IOException {
        for (float v : values) {
            out.writeInt(Float.floatToRawIntBits(v));
        }
    }

    /**
     * Reads exactly SAMPLES values, so a stream written with shorter grids runs out and fails.
     */
    private static float[] floats(DataInputStream in) throws IOException {
        float[] values = new float[SAMPLES];
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.intBitsToFloat(in.readInt());
        }
        return values;
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] values = new byte[SAMPLES];
        in.readFully(values);
        return values;
    }
}

/*
 * Decodes one square block of 32-bit float samples from a TIFF tile into a row-major float array
 * of block × block values. decode first gets uncompressed bytes, either from lzw or from the raw
 * buffer. With predictor 1 it reads them straight through a ByteBuffer; any other predictor value
 * takes the floating-point predictor path, which rewrites the bytes in place row by row. lzw fails
 * unless it fills its output exactly.
 */
package io.lordalix.geography.globe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns one block of a Cloud Optimized GeoTIFF of 32-bit floats into post
 * values: LZW-compressed or raw, with or without the floating-point
 * predictor.
 */
final class CogBlocks {

    private CogBlocks() {
    }

    static float[] decode(final byte[] raw, final int block,
                          final boolean bigEndian, final int predictor,
                          final boolean compressed) throws IOException {
        // Each row holds block floats of four bytes, so a 256-sample block has 1024-byte rows and
        // 262144 bytes in all.
        final int rowBytes = block * 4;
        if (!compressed && raw.length != rowBytes * block) {
            throw new IOException("Uncompressed block of " + raw.length
                + " bytes");
        }
        final byte[] bytes;
        if (compressed) {
            bytes = lzw(raw, rowBytes * block);
        } else {
            // The predictor path rewrites bytes in place, so raw is copied there; with predictor 1
            // the bytes are only read.
            bytes = predictor == 1 ? raw : raw.clone();
        }

        final float[] out = new float[block * block];
        // Predictor 1 means no differencing, and the file's byte order decides how each float is
        // read.
        if (predictor == 1) {
            ByteBuffer.wrap(bytes)
                .order(bigEndian ? ByteOrder.BIG_ENDIAN
                    : ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer().get(out);
            return out;
        }
        // Floating-point predictor: undo the byte differencing along the
        // row, then gather each float from its four byte planes.
        for (int row = 0; row < block; row++) {
            final int start = row * rowBytes;
            for (int i = start + 1; i < start + rowBytes; i++) {
                // Byte addition wraps modulo 256, which undoes differencing that was done modulo
                // 256.
                bytes[i] += bytes[i - 1];
            }
            for (int i = 0; i < block; i++) {
                // The first block bytes of a row hold every sample's most significant byte, so
                // bits are assembled most significant first whatever bigEndian says.
                final int bits = (bytes[start + i] & 0xFF) << 24
                    | (bytes[start + block + i] & 0xFF) << 16
                    | (bytes[start + 2 * block + i] & 0xFF) << 8
                    | (bytes[start + 3 * block + i] & 0xFF);
                out[row * block + i] = Float.intBitsToFloat(bits);
            }
        }
        return out;
    }

    /**
     * Decodes TIFF LZW — most significant bit first, codes of 9 to 12 bits
     * widening one code early — into exactly {@code size} bytes.
     */
    static byte[] lzw(final byte[] in, final int size) throws IOException {
        final byte[] out = new byte[size];
        // A dictionary code either repeats one byte or extends a string
        // that is already laid out in out, so a code is a span of it:
        final int[] offset = new int[4096];
        final int[] length = new int[4096];
        int done = 0;
        // Codes 256 (clear) and 257 (end) are reserved, so new entries start at 258.
        int next = 258;
        int width = 9;
        int old = -1;
        int oldStart = 0;
        long bitPos = 0;
        final long bitEnd = in.length * 8L;
        final int last = in.length - 1;
        while (bitPos + width <= bitEnd) {
            final int at = (int) (bitPos >>> 3);
            final int shift = (int) (bitPos & 7);
            // Up to three bytes are read into a 24-bit window, zero past the input's end; shift is
            // at most 7 and width at most 12, so the code always fits. With shift 3 and width 9,
            // the window is shifted right by 12 and masked to 9 bits.
            final int window = (in[at] & 0xFF) << 16
                | (at < last ? (in[at + 1] & 0xFF) << 8 : 0)
                | (at + 1 < last ? (in[at + 2] & 0xFF) : 0);
            final int code = (window >>> (24 - shift - width))
                & ((1 << width) - 1);
            bitPos += width;
            if (code == 257) {
                break;
            }
            if (code == 256) {
                next = 258;
                width = 9;
                old = -1;
                continue;
            }
            final int start = done;
            if (old == -1) {
                if (code > 255) {
                    throw new IOException("Bad LZW code after clear");
                }
                if (done >= size) {
                    throw new IOException("LZW block overruns its size");
                }
                out[done++] = (byte) code;
            } else if (code < 256) {
                if (done >= size) {
                    throw new IOException("LZW block overruns its size");
                }
                out[done++] = (byte) code;
            } else if (code < next) {
                final int n = length[code];
                if (done + n > size) {
                    throw new IOException("LZW block overruns its size");
                }
                System.arraycopy(out, offset[code], out, done, n);
                done += n;
            } else if (code == next) {
                // The code being defined is the previous string plus its own first byte, which
                // sits at oldStart because that string was written there just before.
                final int n = (old < 256 ? 1 : length[old]) + 1;
                if (done + n > size) {
                    throw new IOException("LZW block overruns its size");
                }
                System.arraycopy(out, oldStart, out, done, n - 1);
                out[done + n - 1] = out[oldStart];
                done += n;
            } else {
                throw new IOException("Bad LZW code " + code);
            }
            if (old != -1 && next < 4096) {
                offset[next] = oldStart;
                // The current output begins right after the previous string, so the span from
                // oldStart one byte longer is the previous string plus the current first byte.
                length[next] = (old < 256 ? 1 : length[old]) + 1;
                next++;
                // Width grows one code early: when next reaches 511, codes become 10 bits wide.
                if (next + 1 >= (1 << width) && width < 12) {
                    width++;
                }
            }
            old = code;
            oldStart = start;
        }
        if (done != size) {
            throw new IOException("Short LZW block: " + done + " of "
                + size + " bytes");
        }
        return out;
    }
}

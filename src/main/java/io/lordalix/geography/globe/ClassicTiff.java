/*
 * Reads values out of classic TIFF directory entries held in a ByteBuffer whose byte order the
 * caller has already set. Each 12-byte entry holds the tag at 0, the type at 2, the count at 4,
 * and at 8 either the value itself or an offset to it. array and doubles follow that offset when
 * the data exceeds four bytes. They throw HeaderTooShort when the data lies past the bytes read,
 * so a caller can fetch a longer prefix.
 */
package io.lordalix.geography.globe;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The tiny classic-TIFF reader shared by cloud-optimized rasters. */
final class ClassicTiff {

    private ClassicTiff() {}

    static final class HeaderTooShort extends IOException {
        private static final long serialVersionUID = 1L;

        HeaderTooShort() {
            super("Header extends past the bytes read");
        }
    }

    static long scalar(ByteBuffer in, int at, int type) {
        // Type 3 is read as an unsigned 16-bit value, and every other type as an unsigned 32-bit
        // value.
        return type == 3 ? Short.toUnsignedInt(in.getShort(at + 8)) : Integer.toUnsignedLong(in.getInt(at + 8));
    }

    private static long start(ByteBuffer in, int length, int at, long count, int size) throws IOException {
        // The cap of 2^20 entries also keeps count * size and the int casts in array and doubles
        // in range.
        if (count > 1_048_576) {
            throw new IOException("Oversized TIFF array");
        }
        long start = count * size <= 4 ? at + 8 : Integer.toUnsignedLong(in.getInt(at + 8));
        if (start + count * size > length) {
            throw new HeaderTooShort();
        }
        return start;
    }

    static long[] array(ByteBuffer in, int length, int at, int type, long count) throws IOException {
        if (type != 3 && type != 4) {
            throw new IOException("Unsupported TIFF array type " + type);
        }
        int size = type == 3 ? 2 : 4;
        long start = start(in, length, at, count, size);
        long[] values = new long[(int) count];
        for (int i = 0; i < count; i++) {
            int p = (int) (start + (long) i * size);
            values[i] = size == 2 ? Short.toUnsignedInt(in.getShort(p)) : Integer.toUnsignedLong(in.getInt(p));
        }
        return values;
    }

    static double[] doubles(ByteBuffer in, int length, int at, int type, long count) throws IOException {
        if (type != 12) {
            throw new IOException("Unsupported TIFF double type " + type);
        }
        long start = start(in, length, at, count, 8);
        double[] values = new double[(int) count];
        for (int i = 0; i < count; i++) {
            values[i] = in.getDouble((int) (start + i * 8L));
        }
        return values;
    }
}

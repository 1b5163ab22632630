/*
 * Builds classic TIFF files as byte arrays for tests. Each Image is a mutable directory that holds
 * its tags in a sorted map and one byte array per tile or strip. write lays out the header, then
 * the block data, then each directory followed by its out-of-line values. Blocks are placed once
 * per distinct array and referenced by offset, so shared arrays take no extra space. The encoders
 * prepare the bytes in their stored form, because write copies them unchanged; set every tag and
 * block before calling write.
 */
package io.lordalix.geography.globe;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes tiny classic TIFF files for the library's readers.
 *
 * <pre>{@code
 * // a float COG level: 64x64 pixels in 16-pixel tiles, georeferenced, every tile the same bytes
 * var level = TestTiffs.tiled(64, 64, 16, 32, TestTiffs.FLOAT)
 *         .geo(-106, 40, 1 / 64.0, 1 / 64.0)          // west, north, pixel size x, y
 *         .blocks(TestTiffs.floats(16 * 16, 1234f));  // all tiles share these bytes
 * byte[] file = TestTiffs.write(level, level.halved(), level.halved().halved());
 *
 * // 8-bit Deflate tiles; only tile 3 stored, the rest empty
 * var cover = TestTiffs.tiled(2048, 2048, 1024, 8, TestTiffs.UINT).compression(8)
 *         .block(3, TestTiffs.deflate(TestTiffs.filled(1024 * 1024, (byte) 50)));
 *
 * // 16-bit strips of one row each
 * var rows = TestTiffs.strips(100, 20, 1, 16, TestTiffs.UINT).block(5, TestTiffs.shorts(...));
 * }</pre>
 *
 * <ul>
 * <li>{@link #tiled} / {@link #strips} start one image directory (IFD); {@link #write} chains them
 * in order, little-endian ({@link #write(ByteOrder, Image...)} for big-endian).</li>
 * <li>A tile or strip without bytes is written with offset 0 and byte count 0 (the readers take it
 * as empty). Blocks given the same array share their bytes in the file.</li>
 * <li>Block bytes go in as they should sit in the file: encode them with {@link #floats},
 * {@link #shorts}, {@link #filled} and, for compression 8, {@link #deflate}, for 5, {@link #lzw}.</li>
 * <li>Offset and byte-count arrays are SHORT when every value fits, else LONG; arrays of more
 * than 4 bytes lie out of line, after their directory. Block data comes right after the 8-byte
 * header, before the directories.</li>
 * <li>{@link Image#tag} sets or replaces any other tag, such as NewSubfileType (254).</li>
 * <li>{@link #levels} builds a full image plus empty halved overviews, for readers that want a
 * minimum number of directories (Copernicus 4, WorldCover and canopy 7 with exact halving sizes,
 * HRDEM 2).</li>
 * <li>Keep files tiny: deflate large blocks (a constant 1024x1024 tile deflates to about 1 KB) and
 * let tiles share one array.</li>
 * </ul>
 *
 * <p>Checked against the parsers: Copernicus (float, Deflate, 4 levels), CogHeader (float, none,
 * geo, either byte order), WorldCover (36000 px, 1024 tiles, 7 levels), canopy (32768 px, 512
 * tiles, 7 levels), CHELSA (43200x20880 one-row Deflate strips, geo, about 84 KB) and surface
 * water (40000 px, 256 tiles, arrays out of line; LZW blocks checked against its decoder).
 */
final class TestTiffs {

    /** SampleFormat values. */
    static final int UINT = 1, FLOAT = 3;
    /** TIFF field types. */
    static final int SHORT = 3, LONG = 4, DOUBLE = 12;

    /**
     * Only static factories; the class is never instantiated.
     */
    private TestTiffs() {}

    /** An image of {@code width}x{@code height} in square tiles of {@code tile} pixels. */
    static Image tiled(int width, int height, int tile, int bits, int format) {
        // A tile of 0 passed to the constructor selects strips; a positive tile selects tiles.
        return new Image(width, height, tile, 0, bits, format);
    }

    /** An image of {@code width}x{@code height} in strips of {@code rowsPerStrip} rows. */
    static Image strips(int width, int height, int rowsPerStrip, int bits, int format) {
        return new Image(width, height, 0, rowsPerStrip, bits, format);
    }

    /** One image directory. Setters return this. */
    static final class Image {
        /**
         * tile is 0 for strip images and rowsPerStrip is 0 for tiled ones; write checks tile > 0
         * to choose the offset tags.
         */
        final int width, height, tile, rowsPerStrip;
        /**
         * Maps each tag code to {field type, long[] or double[] values}. The TreeMap keeps codes
         * ascending, the order TIFF requires for directory entries.
         */
        private final TreeMap<Integer, Object[]> tags = new TreeMap<>();
        /**
         * One slot per tile or strip. Null or an empty array is written as offset 0 and count 0.
         */
        private final byte[][] data;

        private Image(int width, int height, int tile, int rowsPerStrip, int bits, int format) {
            this.width = width;
            this.height = height;
            this.tile = tile;
            this.rowsPerStrip = rowsPerStrip;
            // Baseline TIFF tags: 256/257 width and length, 258 bits per sample, 259 compression
            // (1, none, until compression() changes it), 277 one sample per pixel, 339 sample
            // format.
            tag(256, LONG, width);
            tag(257, LONG, height);
            tag(258, SHORT, bits);
            tag(259, SHORT, 1);
            tag(277, SHORT, 1);
            tag(339, SHORT, format);
            if (tile > 0) {
                // 322/323 are tile width and length; tiles here are always square.
                tag(322, SHORT, tile);
                tag(323, SHORT, tile);
                // A row-major tile grid, rounded up: 36000 px in 1024 px tiles is 36 across, so
                // 1296 slots.
                data = new byte[Math.ceilDiv(width, tile) * Math.ceilDiv(height, tile)][];
            } else {
                // 278 is RowsPerStrip. Strips span the full width, so only the height is divided.
                tag(278, LONG, rowsPerStrip);
                data = new byte[Math.ceilDiv(height, rowsPerStrip)][];
            }
        }

        /** Number of tiles (row-major) or strips. */
        int blockCount() {
            return data.length;
        }

        /** Compression tag: 1 none, 8 Deflate, 5 LZW (bytes must be compressed by the caller). */
        Image compression(int code) {
            return tag(259, SHORT, code);
        }

        Image predictor(int code) {
            // 317 is Predictor; the block bytes must already be encoded with it.
            return tag(317, SHORT, code);
        }

        /** GeoTIFF tie point (pixel 0,0 at {@code west, north}) and pixel scale. */
        Image geo(double west, double north, double pixelX, double pixelY) {
            // ModelPixelScale (33550) and ModelTiepoint (33922) tie raster point (0,0,0) to (west,
            // north, 0). Both are DOUBLE arrays longer than 4 bytes, so they are always written
            // out of line.
            tags.put(33550, new Object[] {DOUBLE, new double[] {pixelX, pixelY, 0}});
            tags.put(33922, new Object[] {DOUBLE, new double[] {0, 0, 0, west, north, 0}});
            return this;
        }

        /** Sets or replaces a tag of integer type (SHORT or LONG). */
        Image tag(int code, int type, long... values) {
            // No check that the values fit the type: write casts SHORT values to 16 bits and LONG
            // values to 32.
            tags.put(code, new Object[] {type, values});
            return this;
        }

        /** Sets or replaces a tag of DOUBLE values. */
        Image tag(int code, double... values) {
            tags.put(code, new Object[] {DOUBLE, values});
            return this;
        }

        /** Drops a tag. */
        Image without(int code) {
            tags.remove(code);
            return this;
        }

        /** The stored bytes of tile or strip {@code index}; null leaves it empty. */
        Image block(int index, byte[] bytes) {
            // The index is row-major over blockCount(); an index out of range throws.
            data[index] = bytes;
            return this;
        }

        /** Every tile or strip stored as these same bytes. */
        Image blocks(byte[] bytes) {
            // Every slot holds the same array, so write stores its bytes once.
            Arrays.fill(data, bytes);
            return this;
        }

        /** An empty image of half the size (rounded up), same tiling and encoding, no georeferencing. */
        Image halved() {
            // The bits and format passed as 0 are replaced by putAll, which copies bits, format,
            // compression, tiling and any extra tags from this image.
            var half = new Image(Math.ceilDiv(width, 2), Math.ceilDiv(height, 2), tile, rowsPerStrip, 0, 0);
            half.tags.putAll(tags);
            // The copied tags still carry the parent's size and georeferencing, so the size is
            // reset and both geo tags are dropped. For example 128 becomes 64, and 1125 becomes
            // 563 by rounding up.
            half.tag(256, LONG, half.width).tag(257, LONG, half.height).without(33550).without(33922);
            return half;
        }
    }

    /** {@code full} and {@code count - 1} empty overviews, each half the one before. */
    static Image[] levels(Image full, int count) {
        // levels[0] is full itself, so blocks set on full appear in the file. count must be at
        // least 1.
        Image[] levels = new Image[count];
        levels[0] = full;
        for (int i = 1; i < count; i++) {
            // Each level halves the one before, rounding up at every step: 36000 becomes 18000,
            // 9000, 4500, 2250, 1125 and then 563 over seven levels.
            levels[i] = levels[i - 1].halved();
        }
        return levels;
    }

    /** The little-endian file holding {@code images} as a chain of directories. */
    static byte[] write(Image... images) {
        return write(ByteOrder.LITTLE_ENDIAN, images);
    }

    /**
     * Every offset is absolute from the start of the file, so block offsets are fixed before any
     * directory is written.
     */
    static byte[] write(ByteOrder order, Image... images) {
        // block data first, each distinct array once
        Map<byte[], Integer> where = new IdentityHashMap<>();
        var body = new ByteArrayOutputStream();
        // The 8-byte header comes first, so the first block sits at 8 and a stored block's offset
        // is never 0.
        int at = 8;
        for (Image image : images) {
            for (byte[] bytes : image.data) {
                if (bytes != null && bytes.length > 0 && !where.containsKey(bytes)) {
                    where.put(bytes, at);
                    body.writeBytes(bytes);
                    at += bytes.length;
                    // Pads each block to an even length, so the next block and the first directory
                    // start on a word boundary.
                    if ((at & 1) != 0) {
                        body.write(0);
                        at++;
                    }
                }
            }
        }
        // then each directory, its out-of-line values right after it
        int first = at;
        // first marks where the first directory starts and goes into the header. room starts from
        // the same point so that it counts the header and the body.
        int room = at;
        for (Image image : images) {
            // An upper bound per directory: the entry count, 12 bytes for each tag plus the two
            // offset and count tags, the next pointer, up to 8 bytes per block for the two arrays,
            // and 16 spare.
            room += 2 + 12 * (image.tags.size() + 2) + 4 + 8 * image.data.length + 16;
            for (Object[] tag : image.tags.values()) {
                // Each tag also reserves 8 bytes per value and 2 for padding, more than SHORT or
                // LONG values need. The unused part is trimmed off at the end.
                room += 8 * (tag[1] instanceof double[] d ? d.length : ((long[]) tag[1]).length) + 2;
            }
        }
        // ByteBuffer.allocate fills with zeros, which the unused bytes of inline value fields
        // depend on.
        var out = ByteBuffer.allocate(room).order(order);
        // Header: "II" or "MM", then 42 in that byte order, then the offset of the first
        // directory.
        out.put((byte) (order == ByteOrder.LITTLE_ENDIAN ? 'I' : 'M'))
                .put((byte) (order == ByteOrder.LITTLE_ENDIAN ? 'I' : 'M'))
                .putShort((short) 42).putInt(first);
        // Body bytes land at offset 8, matching the offsets recorded in where.
        out.put(body.toByteArray());
        for (int n = 0; n < images.length; n++) {
            Image image = images[n];
            // A copy, so adding the offset and count tags leaves the Image unchanged; it can be
            // written again or halved later.
            var tags = new TreeMap<>(image.tags);
            long[] offsets = new long[image.data.length], counts = new long[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                byte[] bytes = image.data[i];
                // Empty blocks get offset 0 and count 0. The count tests the offset, which is 0
                // only for these, because stored blocks start at 8 or later.
                offsets[i] = bytes == null || bytes.length == 0 ? 0 : where.get(bytes);
                counts[i] = offsets[i] == 0 ? 0 : bytes.length;
            }
            // Both arrays share one type: SHORT only if every offset and count is at most 65535,
            // otherwise LONG. A single block at offset 70000 makes both arrays LONG.
            int type = Arrays.stream(offsets).max().orElse(0) <= 0xFFFF
                    && Arrays.stream(counts).max().orElse(0) <= 0xFFFF ? SHORT : LONG;
            // TileOffsets and TileByteCounts (324/325) for tiled images, StripOffsets and
            // StripByteCounts (273/279) for strips. Putting them in the sorted copy places them in
            // code order.
            tags.put(image.tile > 0 ? 324 : 273, new Object[] {type, offsets});
            tags.put(image.tile > 0 ? 325 : 279, new Object[] {type, counts});

            int start = out.position();
            // extra is where the out-of-line area begins: after the 2-byte count, 12 bytes per
            // entry and the 4-byte next pointer.
            int extra = start + 2 + 12 * tags.size() + 4;
            out.putShort((short) tags.size());
            // Out-of-line values build up in a side buffer. Their offsets are known from extra,
            // but they can only be copied in after the last entry.
            var values = ByteBuffer.allocate(out.remaining()).order(order);
            for (var tag : tags.entrySet()) {
                int fieldType = (int) tag.getValue()[0];
                Object raw = tag.getValue()[1];
                int count = raw instanceof double[] d ? d.length : ((long[]) raw).length;
                // Bytes per value: DOUBLE 8, SHORT 2, and 4 for LONG or any other type code.
                int size = fieldType == DOUBLE ? 8 : fieldType == SHORT ? 2 : 4;
                out.putShort(tag.getKey().shortValue()).putShort((short) fieldType).putInt(count);
                ByteBuffer target;
                // Values of 4 bytes or less in total sit in the entry's own value field, such as
                // one LONG, or one or two SHORTs. Larger values get an offset into the area after
                // the directory.
                if (count * size <= 4) {
                    target = out;
                } else {
                    out.putInt(extra + values.position());
                    target = values;
                }
                int from = target.position();
                for (int i = 0; i < count; i++) {
                    if (fieldType == DOUBLE) {
                        target.putDouble(((double[]) raw)[i]);
                    } else if (fieldType == SHORT) {
                        target.putShort((short) ((long[]) raw)[i]);
                    } else {
                        target.putInt((int) ((long[]) raw)[i]);
                    }
                }
                if (target == out) {
                    // Skips to the end of the 4-byte field, leaving zeros after a single SHORT.
                    out.position(from + 4);
                } else if ((values.position() & 1) != 0) {
                    values.put((byte) 0);
                }
            }
            // The next directory starts right after this one's out-of-line values; the last image
            // ends the chain with 0.
            int next = n + 1 < images.length ? extra + values.position() : 0;
            out.putInt(next);
            // flip limits the copy to the values actually written.
            out.put(values.flip());
        }
        // Trims the oversized buffer to the bytes actually written.
        return Arrays.copyOf(out.array(), out.position());
    }

    /** {@code values} as float32 in {@code order}. */
    static byte[] floats(ByteOrder order, float... values) {
        var out = ByteBuffer.allocate(values.length * 4).order(order);
        for (float v : values) {
            out.putFloat(v);
        }
        return out.array();
    }

    /** {@code count} little-endian float32 copies of {@code value}, such as one whole tile. */
    static byte[] floats(int count, float value) {
        float[] values = new float[count];
        Arrays.fill(values, value);
        return floats(ByteOrder.LITTLE_ENDIAN, values);
    }

    /** {@code values} as little-endian 16-bit samples. */
    static byte[] shorts(short... values) {
        var out = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short v : values) {
            out.putShort(v);
        }
        return out.array();
    }

    /** {@code count} bytes of {@code value}, such as one 8-bit tile. */
    static byte[] filled(int count, byte value) {
        byte[] out = new byte[count];
        Arrays.fill(out, value);
        return out;
    }

    /**
     * TIFF LZW, as compression 5 stores it: codes most significant bit first, 9 to 12 bits wide,
     * widening one code early, a Clear first and whenever the table fills, then End.
     */
    static byte[] lzw(byte[] raw) {
        var out = new ByteArrayOutputStream();
        // Maps a known string, given as its code shifted left by 8 and OR-ed with the next byte,
        // to that string's code. A string is therefore always held by its code, never by its
        // bytes.
        var table = new java.util.HashMap<Integer, Integer>();
        long[] bits = {0, 0}; // pending bits, how many
        // 256 (Clear) and 257 (End) are reserved, so new strings start at 258. string -1 means
        // nothing is pending.
        int next = 258, width = 9, string = -1;
        // Every stream opens with Clear at 9 bits.
        code(out, bits, 256, width);
        for (byte b : raw) {
            int c = b & 0xFF;
            // Only the very first byte lands here; after that string is always set.
            if (string < 0) {
                string = c;
                continue;
            }
            // Single bytes are their own codes 0 to 255, so a one-byte string never needs a table
            // entry.
            Integer longer = table.get(string << 8 | c);
            if (longer != null) {
                string = longer;
                continue;
            }
            // Emits the longest match so far, then records that match plus c as the next code,
            // just as the decoder does after reading it.
            code(out, bits, string, width);
            table.put(string << 8 | c, next++);
            string = c;
            // At 4094 the 12-bit table counts as full. Clear goes out at the current width, and
            // the table, the next code and the width all reset.
            if (next == 4094) {
                code(out, bits, 256, width);
                table.clear();
                next = 258;
                width = 9;
            } else if (next >= 1 << width) {
                width++;
            }
        }
        // False only for empty input, which gives just Clear and End.
        if (string >= 0) {
            // the decoder adds an entry here too, so the width follows it
            code(out, bits, string, width);
            if (++next == 4094) {
                code(out, bits, 256, width);
                width = 9;
            } else if (next >= 1 << width) {
                width++;
            }
        }
        // End goes out at the width the decoder expects after its last entry.
        code(out, bits, 257, width);
        // Leftover bits are shifted to the top of a final byte, and the rest of that byte is zero.
        if (bits[1] > 0) {
            out.write((int) (bits[0] << (8 - bits[1])));
        }
        return out.toByteArray();
    }

    private static void code(ByteArrayOutputStream out, long[] bits, int code, int width) {
        // Appends the code below the pending bits, so the output stays most significant bit first.
        bits[0] = bits[0] << width | code;
        bits[1] += width;
        while (bits[1] >= 8) {
            bits[1] -= 8;
            // write keeps the low 8 bits, so each pass emits the oldest eight pending bits.
            out.write((int) (bits[0] >>> bits[1]));
        }
        // Drops the emitted bits, leaving at most 7 pending, so the long never holds more than 7 +
        // 12 bits.
        bits[0] &= (1L << bits[1]) - 1;
    }

    /** zlib-wrapped Deflate, as TIFF compression 8 stores it. */
    static byte[] deflate(byte[] raw) {
        var out = new ByteArrayOutputStream();
        // The default Deflater writes the zlib header and checksum. Closing the stream at the end
        // of the try finishes the data before toByteArray reads it.
        try (var z = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION))) {
            z.write(raw);
        } catch (java.io.IOException impossible) {
            // ByteArrayOutputStream never actually throws IOException, so reaching this line is
            // treated as a broken assumption.
            throw new AssertionError(impossible);
        }
        return out.toByteArray();
    }
}

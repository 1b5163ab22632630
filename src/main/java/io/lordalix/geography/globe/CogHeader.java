/*
 * Reads the header of a tiled 32-bit float GeoTIFF or BigTIFF from byte pieces and turns it into a
 * Header that lists its levels, georeferencing, byte order, predictor and compression. Pieces
 * holds header bytes keyed by file offset. It can be saved with bytes() and restored with of(),
 * and it serves bounds-checked reads in the byte order that parse sets on it. parse walks the
 * chain of image directories and decodes each tag through Entry. It checks encoding and tiling,
 * then adds one Level for each directory it keeps. A read beyond the held bytes raises
 * HeaderTooShort with the wanted offset and length.
 */
package io.lordalix.geography.globe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.TreeMap;

import io.lordalix.geography.globe.FloatCogs.Header;
import io.lordalix.geography.globe.FloatCogs.HeaderTooShort;
import io.lordalix.geography.globe.FloatCogs.Level;
import io.lordalix.geography.globe.FloatCogs.UnsupportedFile;

import static java.lang.Double.NaN;
import static java.lang.Integer.toUnsignedLong;
import static java.lang.Math.ceilDiv;
import static java.lang.Math.max;
import static java.lang.Short.toUnsignedInt;
import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;

/**
 * Just enough of a TIFF parser for the layout of a float COG: strips are never considered.
 */
final class CogHeader {

   private CogHeader () {

   }


   /**
    * A read succeeds only if it lies wholly inside the single piece that starts at or below its
    * offset. Adjacent pieces are never joined.
    */
   static final class Pieces { // Header bytes by offset: for each offset only the longest piece is kept.

      private final TreeMap<Long, byte[]> read = new TreeMap<>();

      // Marks a serialized set of header pieces.
      private static final long MARK = 5785231351562308096L;

      /**
       * Byte order for every multi-byte read made through at(). parse sets it from the magic
       * before any other read, so a reused Pieces keeps the order of the last parse.
       */
      private ByteOrder order = LITTLE_ENDIAN;


      static Pieces of (byte[] bytes) // Either plain header bytes or pieces serialized by bytes()
            throws IOException {
         var pieces = new Pieces();
         var in = ByteBuffer.wrap(bytes);
         // Input shorter than eight bytes, or not starting with MARK, becomes one piece at offset
         // 0. Serialized input holds records of an 8-byte offset, a 4-byte length and that many
         // bytes, repeated to the end.
         if (bytes.length < Long.BYTES || in.getLong(0) != MARK)
            pieces.add(0, bytes);
         else
            for (in.position(Long.BYTES); in.hasRemaining(); )
               if (in.remaining() < Long.BYTES + Integer.BYTES)
                  throw new IOException("Truncated header pieces");
               else {
                  long offset = in.getLong();
                  int length = in.getInt();
                  if (length < 0 || length > in.remaining())
                     throw new IOException("Truncated header pieces");
                  var piece = new byte[length];
                  in.get(piece);
                  pieces.add(offset, piece);
               }
         return pieces;
      }

      /**
       * For a duplicate offset the longer array wins and an equal or shorter one is dropped, so a
       * piece only grows.
       */
      void add (long offset, byte[] bytes) {
         byte[] was = read.get(offset);
         if (was == null || was.length < bytes.length)
            read.put(offset, bytes);
      }

      /**
       * Total payload bytes, without the 12-byte record headers that bytes() adds.
       */
      long size () {
         return read.values().stream().mapToLong(piece -> piece.length).sum();
      }

      byte[] bytes () {
         if (read.size() == 1 && read.firstKey() == 0)
            return read.firstEntry().getValue();

         // The size is 8 bytes of MARK, plus an 8-byte offset and a 4-byte length per piece, plus
         // the payload. For example, pieces of 100 and 50 bytes give 8 + 24 + 150 = 182 bytes.
         var out = ByteBuffer.allocate((int) (Long.BYTES + 12L * read.size() + size()));
         out.putLong(MARK);
         read.forEach((offset, piece) -> out.putLong(offset).putInt(piece.length).put(piece));
         return out.array();
      }

      ByteBuffer at (long offset, long length)
            throws HeaderTooShort {
         // Example: with a 64-byte piece at 1000, a 4-byte read at 1060 fits, but one at 1062 ends
         // at 1066, past 1064, and throws.
         var piece = offset < 0 ? null : read.floorEntry(offset);
         if (piece == null || length > Integer.MAX_VALUE || offset + length > piece.getKey() + piece.getValue().length)
            throw new HeaderTooShort(offset, length);
         // The slice makes index 0 the requested offset. Order is set after slicing because a new
         // slice starts out big-endian.
         return ByteBuffer.wrap(piece.getValue(), (int) (offset - piece.getKey()), (int) length).slice().order(order);
      }

      int u16 (long offset)
            throws HeaderTooShort {
         // Unsigned values widen to the next larger type, so values above the signed maximum stay
         // positive.
         return toUnsignedInt(at(offset, Short.BYTES).getShort(0));
      }

      long u32 (long offset)
            throws HeaderTooShort {
         return toUnsignedLong(at(offset, Integer.BYTES).getInt(0));
      }

      long u64 (long offset)
            throws HeaderTooShort {
         // This read is signed, so values above Long.MAX_VALUE come out negative.
         return at(offset, Long.BYTES).getLong(0);
      }

   }


   private static final int Width = 0x100;
   private static final int Height = 0x101;
   private static final int BitsPerSample = 0x102;
   private static final int Compression = 0x103;
   private static final int SamplesPerPixel = 0x115;
   private static final int Predictor = 0x13d;
   private static final int TileWidth = 0x142;
   private static final int TileHeight = 0x143;
   private static final int TileOffsets = 0x144;
   private static final int TileByteCounts = 0x145;
   private static final int SampleFormat = 0x153;
   private static final int ModelPixelScaleTag = 0x830e;
   private static final int ModelTiePointTag = 0x8482;


   static Header parse (byte[] header)
         throws IOException {
      return parse(Pieces.of(header), 0);
   }


   static Header parse (Pieces in)
         throws IOException {
      return parse(in, 0);
   }


   /**
    * The first skip levels are checked for size and tile count, but their tile offset and byte
    * count arrays are not read, so those stay null in their Level.
    */
   static Header parse (Pieces in, int skip)
         throws IOException {
      var magic = in.at(0, 16);
      // 'M' marks a big-endian header, and anything else is read as little-endian.
      boolean high = magic.get(0) == 'M';
      in.order = high ? BIG_ENDIAN : LITTLE_ENDIAN;
      var version = in.u16(2);
      if (version != 42 && version != 43)
         throw new UnsupportedFile("Not a TIFF");

      boolean big = version == 43;
      // BigTIFF keeps its offset byte size at byte 4, and only 8 is handled.
      if (big && in.u16(4) != 8)
         throw new UnsupportedFile("Unsupported BigTIFF offset size");

      int countSize = big ? Long.BYTES : Short.BYTES;
      // A classic entry is tag, type, a 4-byte count and a 4-byte value. BigTIFF widens both count
      // and value to 8 bytes.
      int entrySize = big ? 20 : 12;
      long firstOffset = big ? in.u64(8) : in.u32(4);

      var levels = new ArrayList<Level>();
      double ulx = NaN, uly = NaN;
      double resx = NaN, resy = NaN;
      int predictor = 0, compression = 0;
      long offset = firstOffset;
      // At most nine levels are collected, and later directories are never read.
      while (offset != 0 && levels.size() <= 8) {
         long entries = big ? in.u64(offset) : in.u16(offset);
         if (entries > 4096)
            throw new UnsupportedFile("Oversized TIFF directory");

         // Fail early unless the whole directory is within the header bytes.
         in.at(offset, countSize + entries * entrySize + (big ? Long.BYTES : Integer.BYTES));
         int width = 0, height = 0;
         int tileWidth = 0, tileHeight = 0;
         // When a tag is absent, these TIFF defaults apply: no compression, one sample, no
         // predictor and unsigned integer samples.
         int compressionCode = 1, bps = 0, frequency = 1, predictionCode = 1, format = 1;
         int subfile = 0;
         long[] tileOffsets = null, tileBytes = null;
         boolean ignore = levels.size() < skip;
         // -1 means no TileOffsets entry has been seen. -2 means the offset and byte counts
         // disagree, which later fails the tile count check.
         long tileCount = -1;
         for (int i = 0; i < entries; i++) {
            long at = offset + countSize + i * (long) entrySize;
            int code = in.u16(at);
            var entry = new Entry(in, at, big);
            switch (code) {
               case 0xfe: subfile = (int) entry.integers()[0]; break;
               case Width: width = (int) entry.integers()[0]; break;
               case Height: height = (int) entry.integers()[0]; break;
               case TileWidth: tileWidth = (int) entry.integers()[0]; break;
               case TileHeight: tileHeight = (int) entry.integers()[0]; break;
               case BitsPerSample: bps = (int) entry.integers()[0]; break;
               case Compression: compressionCode = (int) entry.integers()[0]; break;
               case SamplesPerPixel: frequency = (int) entry.integers()[0]; break;
               case Predictor: predictionCode = (int) entry.integers()[0]; break;
               case SampleFormat: format = (int) entry.integers()[0]; break;
               case TileOffsets:
                  if (ignore)
                     tileCount = entry.count;
                  else
                     tileOffsets = entry.integers();
                  break;
               case TileByteCounts:
                  if (ignore)
                     tileCount = tileCount == entry.count ? tileCount : -2;
                  else
                     tileBytes = entry.integers();
                  break;
               case ModelPixelScaleTag: // Georeferencing is only taken from the first level.
                  if (levels.isEmpty()) {
                     var scale = entry.doubles();
                     if (scale.length < 2)
                        throw new UnsupportedFile("Unsupported pixel scale");
                     resx = scale[0];
                     resy = scale[1];
                  }
                  break;
               case ModelTiePointTag:
                  if (levels.isEmpty()) {
                     var referencePoint = entry.doubles();
                     // The tie point must map raster position (0,0), and its model X and Y become
                     // the upper-left corner.
                     if (referencePoint.length < 6 || referencePoint[0] != 0 || referencePoint[1] != 0)
                        throw new UnsupportedFile("Unsupported tie point");
                     ulx = referencePoint[3];
                     uly = referencePoint[4];
                  }
                  break;
            }
         }

         long link = offset + countSize + entries * entrySize;
         // The link to the next directory follows the last entry, and 0 ends the chain.
         offset = big ? in.u64(link) : in.u32(link);

         // Skip directories whose subfile type has bit 4 set.
         if ((subfile & 4) != 0)
            continue;

         // Accepted levels have one 32-bit IEEE float sample per pixel. They are uncompressed or
         // LZW, with no predictor or the floating-point one, and each level must repeat the
         // predictor and compression of the first level accepted.
         if (bps != 32 || frequency != 1 || format != 3 || (compressionCode != 1 && compressionCode != 5) ||
             (predictionCode != 1 && predictionCode != 3) ||
             (predictor != 0 && predictionCode != predictor) ||
             (compression != 0 && compressionCode != compression))
            throw new UnsupportedFile("Unsupported COG encoding");

         predictor = predictionCode;
         compression = compressionCode;

         // tileWidth serves both axes because the check below requires square tiles. For example,
         // 1000 by 600 pixels in 256-pixel tiles gives 4 × 3 = 12 tiles. max(1, …) avoids dividing
         // by zero before a missing tile size is rejected.
         long tiles = (long) ceilDiv(width, max(1, tileWidth)) * ceilDiv(height, max(1, tileWidth));
         if (width <= 0 || height <= 0 || tileWidth != tileHeight || tileWidth < 16 || tileWidth > 1024 || tileWidth % 16 != 0 ||
             (ignore ? tileCount != tiles : tileOffsets == null || tileBytes == null || tileOffsets.length != tileBytes.length || tileOffsets.length != tiles))
            throw new UnsupportedFile("Unsupported COG layout");

         levels.add(new Level(width, height, tileWidth, tileOffsets, tileBytes));
      }

      // !(x > 0) also rejects NaN, so a missing pixel scale fails here.
      if (levels.isEmpty() || !(resx > 0) || !(resy > 0) || !Double.isFinite(ulx) || !Double.isFinite(uly))
         throw new UnsupportedFile("COG lacks georeferencing");

      // The last argument is true only for LZW, which is compression code 5.
      return new Header(levels.toArray(Level[]::new), ulx, uly, resx, resy, high, predictor, compression == 5);
   }

   /**
    * type is the TIFF field type and count the number of values. start is the file offset of the
    * first value: either the entry's own value field or the offset stored in it.
    */
   private record Entry (Pieces in, int type, long count, long start) {

      Entry (Pieces in, long at, boolean big)
            throws IOException {
         this(in, in.u16(at + 2), big ? in.u64(at + 4) : in.u32(at + 4), at + (big ? 12 : 8), big);
      }

      private Entry (Pieces in, int type, long count, long value, boolean big)
            throws IOException {
         this(in, type, count, place(in, type, count, value, big));
      }

      /**
       * These are the byte widths of SHORT (3), LONG (4), DOUBLE (12) and LONG8 (16). Any other
       * type counts as one byte.
       */
      private static int size (int type) {
         return switch (type) {
            case 3 -> Short.BYTES;
            case 4 -> Integer.BYTES;
            case 12, 16 -> Long.BYTES;
            default -> Byte.BYTES;
         };
      }

      private static long place (Pieces in, int type, long count, long value, boolean big)
            throws IOException {
         // The cap keeps count * size(type) and the later int cast of count in range.
         if (count > (1 << 20))
            throw new UnsupportedFile("Oversized TIFF array");
         int inline = big ? 8 : 4;
         // Values that fit in the value field are stored there. For example, one SHORT in classic
         // TIFF uses 2 of 4 bytes, so start is the field itself, while two DOUBLEs need 16 bytes
         // and sit at the offset the field holds.
         return count * size(type) <= inline ? value : big ? in.u64(value) : in.u32(value);
      }

      long[] integers ()
            throws IOException {
         var in = in().at(start, count * size(type));
         var out = new long[(int) count];
         for (int i = 0; i < count; i++)
            out[i] = switch (type) {
               case 3 -> toUnsignedInt(in.getShort(i * Short.BYTES));
               case 4 -> toUnsignedLong(in.getInt(i * Integer.BYTES));
               // LONG8 is read as signed.
               case 16 -> in.getLong(i * Long.BYTES);
               default -> throw new UnsupportedFile("Unsupported TIFF integer type " + type);
            };
         return out;
      }

      double[] doubles ()
            throws IOException {
         // Only DOUBLE arrays are decoded here, as the pixel scale and tie point tags use them.
         if (type != 12)
            throw new UnsupportedFile("Unsupported TIFF double type " + type);
         var in = in().at(start, count * Double.BYTES);
         var out = new double[(int) count];
         for (int i = 0; i < count; i++)
            out[i] = in.getDouble(i * Double.BYTES);
         return out;
      }
   }

}

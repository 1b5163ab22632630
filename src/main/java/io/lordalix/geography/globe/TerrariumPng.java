/*
 * Converts a 256x256 PNG elevation tile into a row-major float array of metres, using red*256 +
 * green + blue/256 - 32768. decode first tries decodePlain, which walks the chunks, inflates the
 * IDAT data and reverses the row filters itself. When decodePlain returns null, ImageIO decodes
 * the image instead. Pixels are then read either straight from its interleaved byte buffer or
 * through getRGB. Every path applies the same formula.
 */
package io.lordalix.geography.globe;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

/**
 * Decodes Terrarium PNG tiles into metres. Non-interlaced 8-bit RGB or RGBA tiles take a
 * minimal inflate/unfilter path; other valid PNGs fall back to the platform image reader.
 */
final class TerrariumPng {

  private TerrariumPng() {}

  /**
   * Throws IOException when ImageIO cannot read the bytes or the tile is not 256x256; decodePlain
   * reports input it cannot handle only by returning null.
   */
  static float[] decode(byte[] png) throws IOException {
    float[] fast = decodePlain(png);
    if (fast != null) {
      return fast;
    }
    BufferedImage image;
    try {
      image = ImageIO.read(new ByteArrayInputStream(png));
    } catch (RuntimeException malformed) {
      throw new IOException("Malformed image", malformed);
    }
    if (image == null) {
      throw new IOException("Not a readable image");
    }
    if (image.getWidth() != 256 || image.getHeight() != 256) {
      throw new IOException("Unexpected tile size " + image.getWidth() + "x" + image.getHeight());
    }
    float[] metres = new float[256 * 256];
    // Direct reads apply only to a single-bank interleaved byte raster at offset zero whose rows
    // are exactly 256 pixels; any other layout goes through getRGB, which yields packed ARGB.
    if ((image.getType() == BufferedImage.TYPE_3BYTE_BGR || image.getType() == BufferedImage.TYPE_4BYTE_ABGR)
        && image.getColorModel().getColorSpace().isCS_sRGB()
        && image.getRaster().getDataBuffer() instanceof DataBufferByte buffer
        && buffer.getNumBanks() == 1
        && image.getRaster().getMinX() == 0 && image.getRaster().getMinY() == 0
        && image.getRaster().getSampleModel() instanceof PixelInterleavedSampleModel model
        && model.getPixelStride() == (image.getType() == BufferedImage.TYPE_3BYTE_BGR ? 3 : 4)
        && model.getScanlineStride() == 256 * model.getPixelStride() && buffer.getOffset() == 0
        && image.getRaster().getSampleModelTranslateX() == 0
        && image.getRaster().getSampleModelTranslateY() == 0) {
      byte[] bytes = buffer.getData();
      int stride = model.getPixelStride();
      // Band offsets locate each channel inside a pixel, so BGR storage order is read correctly
      // without assuming RGB.
      int[] offsets = model.getBandOffsets();
      int red = offsets[0];
      int green = offsets[1];
      int blue = offsets[2];
      for (int i = 0; i < metres.length; i++) {
        int at = i * stride;
        // Example: bytes 128, 10, 128 give 32768 + 10 + 0.5 - 32768 = 10.5 metres.
        metres[i] = (float) ((bytes[at + red] & 0xff) * 256 + (bytes[at + green] & 0xff)
            + (bytes[at + blue] & 0xff) / 256.0 - 32768.0);
      }
    } else {
      int[] argb = image.getRGB(0, 0, 256, 256, null, 0, 256);
      for (int i = 0; i < argb.length; i++) {
        int p = argb[i];
        metres[i] = (float) (((p >>> 16) & 0xff) * 256 + ((p >>> 8) & 0xff)
            + (p & 0xff) / 256.0 - 32768.0);
      }
    }
    return metres;
  }

  /** @return metres, or {@code null} when the PNG uses a form the platform decoder must handle */
  static float[] decodePlain(byte[] png) {
    // 33 bytes covers the 8-byte signature plus a complete IHDR chunk: 4 length, 4 type, 13 data
    // and 4 CRC bytes.
    if (png.length < 33 || (png[0] & 0xff) != 137 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
      return null;
    }
    ByteBuffer input = ByteBuffer.wrap(png);
    input.position(8);
    byte[] data = null;
    int filled = 0;
    int bpp = 0;
    int stride = 0;
    Inflater inflater = new Inflater();
    try {
      // Each chunk is length, type, data and a 4-byte CRC; the CRC is skipped, not checked.
      while (input.remaining() >= 12) {
        int length = input.getInt();
        int type = input.getInt();
        // The declared length must still leave room for the CRC.
        if (length < 0 || length > input.remaining() - 4) {
          return null;
        }
        int start = input.position();
        if (type == 0x49484452) {
          // Only width and height 256, 8-bit depth, colour type 2 (RGB) or 6 (RGBA), and no
          // interlacing qualify.
          if (length != 13 || input.getInt() != 256 || input.getInt() != 256) {
            return null;
          }
          int depth = input.get();
          int colour = input.get();
          int compression = input.get();
          int filter = input.get();
          int interlace = input.get();
          if (depth != 8 || (colour != 2 && colour != 6) || compression != 0 || filter != 0
              || interlace != 0) {
            return null;
          }
          bpp = colour == 2 ? 3 : 4;
          stride = 256 * bpp;
          // Each of the 256 rows is one filter byte plus stride pixel bytes, e.g. 1 + 768 = 769
          // for RGB.
          data = new byte[256 * (stride + 1)];
        } else if (type == 0x49444154) {
          if (data == null) {
            return null;
          }
          // Successive IDAT chunks feed one inflater; the inner loop ends when the chunk is used
          // up, the stream finishes or the buffer is full.
          inflater.setInput(png, start, length);
          while (!inflater.needsInput() && !inflater.finished() && filled < data.length) {
            int inflated = inflater.inflate(data, filled, data.length - filled);
            // A zero result while input or a dictionary is wanted would otherwise spin forever.
            if (inflated == 0 && (inflater.needsDictionary() || inflater.needsInput())) {
              break;
            }
            filled += inflated;
          }
        } else if (type == 0x49454e44) {
          break;
        } else if (type == 0x69434350 || type == 0x504c5445) {
          // An embedded colour profile (iCCP) or a palette (PLTE) is left to ImageIO.
          return null;
        }
        // Moves past the data and CRC for every chunk, including ones not handled and the IHDR
        // just read.
        input.position(start + length + 4);
      }
      // A short or missing stream leaves the tile to ImageIO.
      if (data == null || filled != data.length) {
        return null;
      }
      // previous starts zeroed, matching the PNG rule that the row above the first is all zero.
      byte[] previous = new byte[stride];
      byte[] row = new byte[stride];
      float[] metres = new float[256 * 256];
      for (int y = 0; y < 256; y++) {
        int at = y * (stride + 1);
        int filter = data[at];
        System.arraycopy(data, at + 1, row, 0, stride);
        if (!unfilter(filter, row, previous, bpp)) {
          return null;
        }
        // Any alpha byte is stepped over by bpp and ignored.
        for (int x = 0, p = 0; x < 256; x++, p += bpp) {
          metres[y * 256 + x] = (float) ((row[p] & 0xff) * 256 + (row[p + 1] & 0xff)
              + (row[p + 2] & 0xff) / 256.0 - 32768.0);
        }
        // Swapping lets the unfiltered row serve as the next row's prior row without copying.
        byte[] swap = previous;
        previous = row;
        row = swap;
      }
      return metres;
    } catch (DataFormatException | RuntimeException malformed) {
      return null;
    } finally {
      inflater.end();
    }
  }

  /**
   * Reverses PNG filter types 0 to 4 in place; byte addition wraps modulo 256, and an unknown type
   * returns false.
   */
  private static boolean unfilter(int filter, byte[] row, byte[] previous, int bpp) {
    switch (filter) {
      case 0:
        break;
      case 1:
        for (int i = bpp; i < row.length; i++) {
          row[i] += row[i - bpp];
        }
        break;
      case 2:
        for (int i = 0; i < row.length; i++) {
          row[i] += previous[i];
        }
        break;
      case 3:
        for (int i = 0; i < row.length; i++) {
          // The sum is taken unsigned before halving, so 200 and 100 average to 150.
          row[i] += (byte) (((i >= bpp ? row[i - bpp] & 0xff : 0) + (previous[i] & 0xff)) >> 1);
        }
        break;
      case 4:
        for (int i = 0; i < bpp; i++) {
          row[i] += previous[i];
        }
        for (int i = bpp; i < row.length; i++) {
          int a = row[i - bpp] & 0xff;
          int b = previous[i] & 0xff;
          int c = previous[i - bpp] & 0xff;
          int pa = b - c;
          int pb = a - c;
          int pc = pa + pb;
          pa = pa < 0 ? -pa : pa;
          pb = pb < 0 ? -pb : pb;
          pc = pc < 0 ? -pc : pc;
          // Paeth picks whichever of left, above or upper-left is nearest left + above -
          // upper-left, preferring left, then above, on ties.
          row[i] += (byte) (pa <= pb && pa <= pc ? a : pb <= pc ? b : c);
        }
        break;
      default:
        return false;
    }
    return true;
  }
}

// Stand-in for Minecraft's NativeImage (intermediary class_1011): pixels kept in an int array as ABGR; PNGs read and written with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this(class_1012.field_4997, width, height, useStb);
    }

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // useStb is ignored and pixels live in a Java int array; Minecraft keeps them in native
        // memory.
        this.pixels = new int[width * height];
    }

    /** Reads a PNG. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        // ImageIO also reads formats such as JPEG or GIF, which Minecraft's reader rejects.
        BufferedImage read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("Could not load image: not a PNG");
        }
        class_1011 image = new class_1011(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    /** Writes a PNG. */
    public void method_4325(File file) throws IOException {
        check();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[y * width + x];
                out.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr >> 16 & 0xFF) | (abgr & 0xFF) << 16);
            }
        }
        if (!ImageIO.write(out, "png", file)) {
            throw new IOException("No PNG writer");
        }
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public class_1012 method_4318() {
        return format;
    }

    public int method_4315(int x, int y) {
        check();
        checkBounds(x, y);
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int abgr) {
        check();
        checkBounds(x, y);
        pixels[y * width + x] = abgr;
    }

    private void check() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    private void checkBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", "
                    + height + ")");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    /** The pixel layout. */
    public enum class_1012 {
        /**
         * One layout only; Minecraft's enum has four.
         */
        field_4997
    }
}

// Stand-in for Minecraft's NBT file input/output (intermediary class_2507): reads and writes the NBT binary form, gzipped or plain.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    static class_2520 readPayload(byte type, DataInput in, int depth) throws IOException {
        return switch (type) {
            case 0 -> class_2491.field_21033;
            case 1 -> class_2481.read(in);
            case 2 -> class_2516.read(in);
            case 3 -> class_2497.read(in);
            case 4 -> class_2503.read(in);
            case 5 -> class_2494.read(in);
            case 6 -> class_2489.read(in);
            case 7 -> class_2479.read(in);
            case 8 -> class_2519.read(in);
            case 9 -> class_2499.read(in, depth);
            case 10 -> class_2487.read(in, depth);
            case 11 -> class_2495.read(in);
            case 12 -> class_2501.read(in);
            default -> throw new IOException("Invalid tag id: " + type);
        };
    }

    /** Reads a named root compound. */
    public static class_2487 method_10627(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return class_2487.read(in, 0);
    }

    /** Writes a compound as the unnamed root. */
    public static void method_10628(class_2487 tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.method_10713(out);
    }

    /**
     * The tracker is ignored and the stream is read with no limit, unlike Minecraft, which counts
     * the bytes read against it.
     */
    public static class_2487 method_10629(InputStream in, class_2505 tracker) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return method_10627(data);
    }

    public static void method_10634(class_2487 tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        method_10628(tag, data);
        data.close();
    }

    public static class_2487 method_30613(Path file, class_2505 tracker) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return method_10629(in, tracker);
        }
    }

    public static void method_30614(class_2487 tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            method_10634(tag, out);
        }
    }

}

// Stand-in for Minecraft's BufferBuilder (intermediary class_287): writes vertices in its format into a little-endian buffer and hands them out built.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class class_287 implements class_4588 {
    private final class_293.class_5596 drawMode;
    private final class_293 format;
    private final int vertexSize;
    private ByteBuffer data;
    private int vertexCount;
    private int vertexStart = -1;
    private boolean building = true;

    public class_287(class_9799 allocator, class_293.class_5596 drawMode, class_293 format) {
        this.drawMode = drawMode;
        this.format = format;
        this.vertexSize = format.method_1362();
        // Only the allocator's size is read here; the vertices go into this builder's own direct
        // buffer, not into the allocator as in Minecraft.
        this.data = ByteBuffer.allocateDirect(Math.max(allocator.size, vertexSize)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int at(class_296 element) {
        if (vertexStart < 0) {
            throw new IllegalStateException("Not building a vertex");
        }
        int offset = format.method_60835(element);
        return offset < 0 ? -1 : vertexStart + offset;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        // Minecraft's BufferBuilder throws when the previous vertex lacks elements of its format;
        // this stub starts the next vertex without that check, and unset bytes stay zero.
        vertexStart = vertexCount * vertexSize;
        vertexCount++;
        if (data.capacity() < vertexStart + vertexSize) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(data.capacity() * 2, vertexStart + vertexSize))
                    .order(ByteOrder.LITTLE_ENDIAN);
            grown.put(data.duplicate().clear().limit(vertexStart));
            data = grown;
        }
        int at = at(class_296.field_52107);
        if (at >= 0) {
            data.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        }
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        int at = at(class_296.field_52108);
        if (at >= 0) {
            data.put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        int at = at(class_296.field_52109);
        if (at >= 0) {
            data.putFloat(at, u).putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        return shorts(class_296.field_52111, u, v);
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        return shorts(class_296.field_52112, u, v);
    }

    private class_4588 shorts(class_296 element, int u, int v) {
        int at = at(element);
        if (at >= 0) {
            data.putShort(at, (short) u).putShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        int at = at(class_296.field_52113);
        if (at >= 0) {
            // Unlike Minecraft, which clamps each component to -1..1 first, this stub does not
            // clamp, so values outside that range wrap.
            data.put(at, (byte) (int) (x * 127.0F)).put(at + 1, (byte) (int) (y * 127.0F))
                    .put(at + 2, (byte) (int) (z * 127.0F));
        }
        return this;
    }

    /** The built vertices, or null when none were given. */
    public class_9801 method_60794() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        if (vertexCount == 0) {
            return null;
        }
        ByteBuffer vertices = ByteBuffer.allocateDirect(vertexCount * vertexSize).order(ByteOrder.LITTLE_ENDIAN);
        vertices.put(data.duplicate().clear().limit(vertexCount * vertexSize)).flip();
        int indexCount = drawMode.method_43588(vertexCount);
        return new class_9801(vertices, new class_9801.class_4574(format, vertexCount, indexCount, drawMode,
                class_293.class_5595.method_31972(indexCount)));
    }

    /** The built vertices; there must be some. */
    public class_9801 method_60800() {
        class_9801 built = method_60794();
        if (built == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return built;
    }
}

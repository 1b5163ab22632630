// Stand-in for Minecraft's GlUniform (intermediary class_284): a named uniform keeping the values set; uploading does nothing.
package net.minecraft;

import org.joml.Matrix4f;

public class class_284 {
    private final String name;
    private final float[] floats;
    private final int[] ints;

    public class_284(String name, int count, boolean integer) {
        this.name = name;
        this.floats = new float[integer ? 0 : Math.max(1, count)];
        this.ints = new int[integer ? Math.max(1, count) : 0];
    }

    /** The float values set so far. */
    public float[] floats() {
        return floats.clone();
    }

    /** The int values set so far. */
    public int[] ints() {
        return ints.clone();
    }

    private void put(float... values) {
        System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length));
    }

    public void method_1251(float value) {
        put(value);
    }

    public void method_1255(float x, float y) {
        put(x, y);
    }

    public void method_1249(float x, float y, float z) {
        put(x, y, z);
    }

    public void method_1254(float x, float y, float z, float w) {
        put(x, y, z, w);
    }

    public void method_35649(int value) {
        if (ints.length > 0) {
            ints[0] = value;
        } else {
            put(value);
        }
    }

    public void method_1250(Matrix4f matrix) {
        if (floats.length >= 16) {
            matrix.get(floats);
        }
    }

    /**
     * Minecraft's GlUniform sends the stored values to OpenGL here; this stub keeps them only for
     * floats() and ints() to read.
     */
    public void method_1300() {
    }
}

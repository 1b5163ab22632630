// Stand-in for Minecraft's BufferRenderer (intermediary class_286): drawing does nothing; the built buffer is released.
package net.minecraft;

public final class class_286 {
    private class_286() {
    }

    public static void method_43436() {
    }

    public static void method_43433(class_9801 buffer) {
        buffer.close();
    }
}

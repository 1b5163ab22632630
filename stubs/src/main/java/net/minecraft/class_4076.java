// Stand-in for Minecraft's chunk section position (intermediary class_4076): a section x, y, z packed as the game does.
package net.minecraft;

public class class_4076 extends class_2382 {
    private class_4076(int x, int y, int z) {
        super(x, y, z);
    }

    public static int method_18675(int block) {
        return block >> 4;
    }

    public static int method_18688(int section) {
        return section << 4;
    }

    public static class_4076 method_18676(int x, int y, int z) {
        return new class_4076(x, y, z);
    }

    public static class_4076 method_18682(class_2338 pos) {
        return new class_4076(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
    }

    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int method_18686(long packed) {
        return (int) (packed >> 42);
    }

    public static int method_18689(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int method_18690(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public static long method_33706(class_2338 pos) {
        return method_18685(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
    }

    public int method_18674() {
        return method_10263();
    }

    public int method_18683() {
        return method_10264();
    }

    public int method_18687() {
        return method_10260();
    }

    public long method_18694() {
        return method_18685(x, y, z);
    }

    public int method_19527() {
        return x << 4;
    }

    public int method_19528() {
        return y << 4;
    }

    public int method_19529() {
        return z << 4;
    }

    public int method_19530() {
        return (x << 4) + 15;
    }

    public int method_19531() {
        return (y << 4) + 15;
    }

    public int method_19532() {
        return (z << 4) + 15;
    }

}

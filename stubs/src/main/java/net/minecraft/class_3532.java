// Stand-in for Minecraft's math helpers (intermediary class_3532): plain clamp, floor, lerp and trigonometry.
package net.minecraft;

import java.util.stream.IntStream;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float method_15363(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Division rounded up (client addition). */
    public static int method_38788(int a, int b) {
        return -Math.floorDiv(-a, b);
    }

    /** An angle in degrees brought into -180..180 (client addition). */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** The floor of a float (client addition). */
    public static int method_15375(float value) {
        return (int) Math.floor(value);
    }

    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }

    public static float method_15374(float angle) {
        // Exact Math.sin and Math.cos here; Minecraft's sin and cos read a 65536-entry table, so
        // results differ slightly.
        return (float) Math.sin(angle);
    }

    public static float method_15362(float angle) {
        return (float) Math.cos(angle);
    }

    public static double method_16435(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double method_16437(double dx, double dy, double x0y0, double x1y0, double x0y1, double x1y1) {
        return method_16436(dy, method_16436(dx, x0y0, x1y0), method_16436(dx, x0y1, x1y1));
    }

    public static double method_16438(double dx, double dy, double dz, double x0y0z0, double x1y0z0,
            double x0y1z0, double x1y1z0, double x0y0z1, double x1y0z1, double x0y1z1, double x1y1z1) {
        return method_16436(dz, method_16437(dx, dy, x0y0z0, x1y0z0, x0y1z0, x1y1z0),
                method_16437(dx, dy, x0y0z1, x1y0z1, x0y1z1, x1y1z1));
    }

    public static double method_37958(double value, double start, double end) {
        return (value - start) / (end - start);
    }

    public static double method_32854(double value, double fromStart, double fromEnd, double toStart, double toEnd) {
        double t = method_37958(value, fromStart, fromEnd);
        return t < 0 ? toStart : t > 1 ? toEnd : method_16436(t, toStart, toEnd);
    }

    public static double method_48118(double x) {
        return 1.0 / Math.sqrt(x);
    }

    /** The values from seed outwards by step, alternating sides, within [min, max]. */
    public static IntStream method_42117(int seed, int min, int max, int step) {
        IntStream.Builder out = IntStream.builder();
        if (seed >= min && seed <= max) out.add(seed);
        for (int d = step; step > 0 && (seed - d >= min || seed + d <= max); d += step) {
            if (seed - d >= min && seed - d <= max) out.add(seed - d);
            if (seed + d <= max && seed + d >= min) out.add(seed + d);
        }
        return out.build();
    }
}

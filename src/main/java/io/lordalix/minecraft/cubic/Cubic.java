package io.lordalix.minecraft.cubic;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Naming and limits for the Cubic dimension.
 */
public final class Cubic {
    /**
     * The dimension is keyed as lordalix:cubic. isCubic compares against this key.
     */
    public static final class_5321<class_1937> LEVEL =
        class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("lordalix", "cubic"));

    /** Vertical loading radius, in cubes. */
    public static final int VERTICAL_RADIUS = 6;

    /** Largest horizontal loading radius, in cubes. */
    public static final int MAX_HORIZONTAL_RADIUS = 12;

    private Cubic() {
    }

    /**
     * This uses equality rather than identity, so an equal key built elsewhere still matches.
     */
    public static boolean isCubic(class_5321<class_1937> key) {
        return LEVEL.equals(key);
    }

    /**
     * Per-line tracing for cubic-only events. Off by default; enabled with the
     * JVM property lordalix.cubic.trace.
     */
    public static final boolean TRACE = Boolean.getBoolean("lordalix.cubic.trace");
}

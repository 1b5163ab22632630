// Stand-in for Minecraft's chunk column position (intermediary class_1923): keeps the chunk x and z.
package net.minecraft;

import java.util.stream.IntStream;
import java.util.stream.Stream;

public class class_1923 {
    public static final class_1923 field_35107 = new class_1923(0, 0);

    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    public class_1923(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    /** The x and z of a packed chunk position (client addition). */
    public static int method_8325(long packed) {
        return (int) packed;
    }

    public static int method_8332(long packed) {
        return (int) (packed >>> 32);
    }

    public static long method_8331(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** Every chunk of the square of that radius round the center, row by row. */
    public static Stream<class_1923> method_19280(class_1923 center, int radius) {
        return method_19281(new class_1923(center.field_9181 - radius, center.field_9180 - radius),
                new class_1923(center.field_9181 + radius, center.field_9180 + radius));
    }

    /** Every chunk of the box between the two corners (both included), row by row. */
    public static Stream<class_1923> method_19281(class_1923 from, class_1923 to) {
        // Always walks from the lowest x and z upward; Minecraft walks from the first corner
        // toward the second, so the order differs when from lies above to.
        int minX = Math.min(from.field_9181, to.field_9181);
        int maxX = Math.max(from.field_9181, to.field_9181);
        int minZ = Math.min(from.field_9180, to.field_9180);
        int maxZ = Math.max(from.field_9180, to.field_9180);
        return IntStream.rangeClosed(minZ, maxZ).boxed()
                .flatMap(z -> IntStream.rangeClosed(minX, maxX).mapToObj(x -> new class_1923(x, z)));
    }

    public long method_8324() {
        return method_8331(field_9181, field_9180);
    }

    /** The block at the chunk's lowest corner at Y 0. */
    public class_2338 method_8323() {
        return new class_2338(method_8326(), 0, method_8328());
    }

    public int method_8326() {
        return field_9181 << 4;
    }

    public int method_8328() {
        return field_9180 << 4;
    }

    public int method_8327() {
        return (field_9181 << 4) + 15;
    }

    public int method_8329() {
        return (field_9180 << 4) + 15;
    }

    public int method_33940() {
        return (field_9181 << 4) + 8;
    }

    public int method_33942() {
        return (field_9180 << 4) + 8;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        // A different hash from Minecraft's, so hashed sets of positions iterate in another order.
        return Long.hashCode(method_8324());
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}

// Stand-in for Minecraft's block position (intermediary class_2338): an x, y, z triple, packed to a long as the game does.
package net.minecraft;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338(class_2382 v) {
        this(v.method_10263(), v.method_10264(), v.method_10260());
    }

    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static int method_10061(long packed) {
        return (int) (packed >> 38);
    }

    public static int method_10071(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int method_10083(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public static long method_10060(long packed, class_2350 d) {
        return method_10064(method_10061(packed) + d.method_10148(), method_10071(packed) + d.method_10164(),
                method_10083(packed) + d.method_10165());
    }

    public static class_2338 method_10092(long packed) {
        return new class_2338(method_10061(packed), method_10071(packed), method_10083(packed));
    }

    public static class_2338 method_49638(class_243 v) {
        return new class_2338(class_3532.method_15357(v.field_1352), class_3532.method_15357(v.field_1351),
                class_3532.method_15357(v.field_1350));
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    public double method_10262(class_2382 other) {
        double dx = method_10263() - other.method_10263(), dy = method_10264() - other.method_10264(),
                dz = method_10260() - other.method_10260();
        return dx * dx + dy * dy + dz * dz;
    }

    /** The positions of a square spiral of the given radius round center, in the plane of the two directions. */
    public static Iterable<class_2339> method_30512(class_2338 center, int radius, class_2350 first, class_2350 second) {
        // The two directions are not checked; the game throws when both lie on the same axis.
        return () -> new java.util.Iterator<>() {
            private final class_2339 pos = new class_2339();
            private int ring;
            private int index;

            @Override
            public boolean hasNext() {
                return ring <= radius;
            }

            @Override
            public class_2339 next() {
                if (!hasNext()) throw new java.util.NoSuchElementException();
                int a;
                int b;
                if (ring == 0) {
                    a = 0;
                    b = 0;
                } else {
                    int side = 2 * ring;
                    int leg = index / side;
                    int step = index % side;
                    switch (leg) {
                        case 0 -> { a = -ring + step; b = -ring; }
                        case 1 -> { a = ring; b = -ring + step; }
                        case 2 -> { a = ring - step; b = ring; }
                        default -> { a = -ring; b = ring - step; }
                    }
                }
                pos.method_10103(center.method_10263() + first.method_10148() * a + second.method_10148() * b,
                        center.method_10264() + first.method_10164() * a + second.method_10164() * b,
                        center.method_10260() + first.method_10165() * a + second.method_10165() * b);
                index++;
                if (ring == 0 || index >= 8 * ring) {
                    ring++;
                    index = 0;
                }
                return pos;
            }
        };
    }

    public long method_10063() {
        return method_10064(method_10263(), method_10264(), method_10260());
    }

    public class_2338 method_10062() {
        return this;
    }

    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this
                : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 method_10084() {
        return method_10069(0, 1, 0);
    }

    public class_2338 method_10086(int n) {
        return method_10069(0, n, 0);
    }

    public class_2338 method_10074() {
        return method_10069(0, -1, 0);
    }

    public class_2338 method_10087(int n) {
        return method_10069(0, -n, 0);
    }

    public class_2338 method_10093(class_2350 d) {
        return method_10079(d, 1);
    }

    public class_2338 method_10079(class_2350 d, int n) {
        return method_10069(d.method_10148() * n, d.method_10164() * n, d.method_10165() * n);
    }

    public class_2338 method_33096(int y) {
        return new class_2338(method_10263(), y, method_10260());
    }

    public String method_23854() {
        return method_10263() + ", " + method_10264() + ", " + method_10260();
    }

    // a changeable block position (BlockPos.Mutable)
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        /** This position set to one next to another (client addition). */
        public class_2339 method_25505(class_2382 pos, class_2350 direction) {
            return method_10103(pos.method_10263() + direction.method_10148(), pos.method_10264() + direction.method_10164(),
                    pos.method_10260() + direction.method_10165());
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_33098(int y) {
            this.y = y;
            return this;
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}

// Stand-in for Minecraft's xoroshiro random (intermediary class_6677): xoroshiro128++ from a seed.
package net.minecraft;

public class class_6677 implements class_5819 {
    private long lo;
    private long hi;

    public class_6677(long seed) {
        method_43052(seed);
    }

    public class_6677(long lo, long hi) {
        this.lo = lo;
        this.hi = hi;
        if ((this.lo | this.hi) == 0L) {
            this.lo = -7046029254386353131L;
            this.hi = 7640891576956012809L;
        }
    }

    private static long mix(long z) {
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    private long next() {
        long l = lo;
        long h = hi;
        long result = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        lo = Long.rotateLeft(l, 49) ^ h ^ h << 21;
        hi = Long.rotateLeft(h, 28);
        return result;
    }

    @Override
    public void method_43052(long seed) {
        long l = seed ^ 7640891576956012809L;
        long h = l + -7046029254386353131L;
        this.lo = mix(l);
        this.hi = mix(h);
        if ((lo | hi) == 0L) {
            lo = -7046029254386353131L;
            hi = 7640891576956012809L;
        }
    }

    @Override
    public class_5819 method_38420() {
        return new class_6677(next(), next());
    }

    @Override
    public class_6574 method_38421() {
        // XORs two draws into one seed; the game's splitter keeps both longs as its two seed
        // halves.
        return new class_6574.Seeded(next() ^ next());
    }

    @Override
    public int method_43054() {
        return (int) next();
    }

    @Override
    public int method_43048(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        long r = Integer.toUnsignedLong(method_43054());
        long m = r * bound;
        long low = m & 0xFFFFFFFFL;
        if (low < bound) {
            int t = Integer.remainderUnsigned(~bound + 1, bound);
            while (low < t) {
                r = Integer.toUnsignedLong(method_43054());
                m = r * bound;
                low = m & 0xFFFFFFFFL;
            }
        }
        return (int) (m >> 32);
    }

    @Override
    public long method_43055() {
        return next();
    }

    @Override
    public boolean method_43056() {
        return (next() & 1L) != 0L;
    }

    @Override
    public float method_43057() {
        return (next() >>> 40) * 5.9604645E-8F;
    }

    @Override
    public double method_43058() {
        return (next() >>> 11) * 1.110223E-16F;
    }

    @Override
    public double method_43059() {
        // Seeds a java.util.Random from one draw; the game's random makes Gaussians from its own
        // draws by the polar method, keeping a spare, so the values differ.
        return new java.util.Random(next()).nextGaussian();
    }
}

// Stand-in for Minecraft's biome access (intermediary class_4543): biome at a block from the storage's quarter-resolution biomes.
package net.minecraft;

public class class_4543 {
    private final class_4544 storage;
    /**
     * Kept but never read in this stub, so method_22393 ignores it; vanilla uses the seed to
     * jitter which quarter cell a block samples.
     */
    private final long seed;

    public class_4543(class_4544 storage, long seed) {
        this.storage = storage;
        this.seed = seed;
    }

    public static long method_27984(long seed) {
        return com.google.common.hash.Hashing.sha256().hashLong(seed).asLong();
    }

    /** The biome at a block: that of its quarter cell (no vanilla fuzzing). */
    public class_6880<class_1959> method_22393(class_2338 pos) {
        return storage.method_16359(pos.method_10263() >> 2, pos.method_10264() >> 2, pos.method_10260() >> 2);
    }

    // the source of quarter-resolution biomes (BiomeAccess.Storage)
    public interface class_4544 {
        class_6880<class_1959> method_16359(int qx, int qy, int qz);
    }
}

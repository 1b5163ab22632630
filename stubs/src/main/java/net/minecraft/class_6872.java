// Stand-in for Minecraft's random spread placement (intermediary class_6872): one start per spacing-sized region, the game's way.
package net.minecraft;

/**
 * Unlike vanilla's placement, this one has no frequency, locate offset or exclusion zone, so
 * whether a chunk starts a structure depends only on the spacing grid and the salt.
 */
public class class_6872 extends class_6874 {
    private final int spacing;
    private final int separation;
    private final class_6873 spreadType;
    private final int salt;

    public class_6872(int spacing, int separation, class_6873 spreadType, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
        this.salt = salt;
    }

    public int method_41632() {
        return spacing;
    }

    public class_1923 method_40169(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, spacing);
        int rz = Math.floorDiv(chunkZ, spacing);
        class_2919 random = new class_2919(new class_5820(0L));
        random.method_12665(seed, rx, rz, salt);
        int room = spacing - separation;
        return new class_1923(rx * spacing + spreadType.method_40177(random, room),
                rz * spacing + spreadType.method_40177(random, room));
    }

    @Override
    public boolean method_41639(class_7869 calculator, int chunkX, int chunkZ) {
        class_1923 start = method_40169(calculator.method_46705(), chunkX, chunkZ);
        return start.field_9181 == chunkX && start.field_9180 == chunkZ;
    }
}

// Stand-in for Minecraft's path finding region (intermediary class_1950): a read-only view of a world's chunks between two
// corners, air outside them and outside the build height.
package net.minecraft;

public class class_1950 implements class_1922 {
    protected final int centerX;
    protected final int centerZ;
    private final int maxX;
    private final int maxZ;
    protected final class_1937 field_9306;

    /**
     * Chunks are read from the live world on each call, where vanilla copies the region's chunks
     * into an array when the region is made.
     */
    public class_1950(class_1937 level, class_2338 start, class_2338 end) {
        this.field_9306 = level;
        this.centerX = class_4076.method_18675(start.method_10263());
        this.centerZ = class_4076.method_18675(start.method_10260());
        this.maxX = class_4076.method_18675(end.method_10263());
        this.maxZ = class_4076.method_18675(end.method_10260());
    }

    private boolean holds(int chunkX, int chunkZ) {
        return chunkX >= centerX && chunkX <= maxX && chunkZ >= centerZ && chunkZ <= maxZ
                && field_9306.method_8393(chunkX, chunkZ);
    }

    private boolean holds(class_2338 pos) {
        return !method_31606(pos) && holds(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return holds(pos) ? field_9306.method_8321(pos) : null;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return holds(pos) ? field_9306.method_8320(pos) : class_2246.field_10124.method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return holds(pos) ? field_9306.method_8316(pos) : class_3612.field_15906.method_15785();
    }

    public class_1922 method_22338(int chunkX, int chunkZ) {
        return holds(chunkX, chunkZ) ? field_9306.method_22338(chunkX, chunkZ) : null;
    }

    @Override
    public int method_31607() {
        return field_9306.method_31607();
    }

    @Override
    public int method_31605() {
        return field_9306.method_31605();
    }
}

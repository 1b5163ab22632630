// Stand-in for Minecraft's path navigation (intermediary class_1408): makes a mob's paths in its world; vanilla path
// finding is not rebuilt, so a path goes straight to a loaded target.
package net.minecraft;

public abstract class class_1408 {
    protected final class_1308 field_6684;
    protected final class_1937 field_6677;

    public class_1408(class_1308 mob, class_1937 level) {
        this.field_6684 = mob;
        this.field_6677 = level;
    }

    /** A path to the block, or null when its chunk is not loaded. */
    public class_11 method_6348(class_2338 pos, int accuracy) {
        if (!field_6677.method_8477(pos)) {
            return null;
        }
        return new class_11(pos.method_10062(), true);
    }
}

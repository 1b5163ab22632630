// Stand-in for Minecraft's goal helpers (intermediary class_5493): checks that mob goals share.
package net.minecraft;

public final class class_5493 {
    private class_5493() {
    }

    /** Whether the spot is below or above the mob's world's build height. */
    public static boolean method_31520(class_2338 pos, class_1314 mob) {
        return pos.method_10264() < mob.method_37908().method_31607() || pos.method_10264() > mob.method_37908().method_31600();
    }
}

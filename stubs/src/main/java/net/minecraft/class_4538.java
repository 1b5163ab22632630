// Stand-in for Minecraft's readable world (intermediary class_4538): chunks, biomes, height maps and dimension facts.
package net.minecraft;

public interface class_4538 extends class_1920, class_4543.class_4544 {
    class_2791 method_8402(int x, int z, class_2806 status, boolean create);

    default boolean method_8393(int x, int z) {
        return method_8402(x, z, class_2806.field_12803, false) != null;
    }

    default boolean method_22340(class_2338 pos) {
        return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /** Whether every chunk under the box is loaded; false when the box lies outside the build height. */
    default boolean method_22341(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (maxY < method_31607() || minY >= method_31600()) return false;
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                if (!method_8393(x, z)) return false;
            }
        }
        return true;
    }

    class_4543 method_22385();

    class_6880<class_1959> method_22387(int qx, int qy, int qz);

    @Override
    default class_6880<class_1959> method_16359(int qx, int qy, int qz) {
        return method_22387(qx, qy, qz);
    }

    default class_6880<class_1959> method_23753(class_2338 pos) {
        return method_22385().method_22393(pos);
    }

    int method_8624(class_2902.class_2903 type, int x, int z);

    default int method_8594() {
        // Fixed at 0 in this stub, unlike vanilla, where each world reports its own ambient
        // darkness.
        return 0;
    }

    default int method_8615() {
        return 63;
    }

    class_2874 method_8597();

    boolean method_8608();

    class_5455 method_30349();

    class_7699 method_45162();

    /** The light level at a spot: the raw brightness, with no sky darkening. */
    default int method_22339(class_2338 pos) {
        // Vanilla passes the world's ambient darkness from method_8594 here; this stub always
        // passes 0.
        return method_22335(pos, 0);
    }

    @Override
    default int method_31607() {
        return method_8597().comp_651();
    }

    @Override
    default int method_31605() {
        return method_8597().comp_652();
    }
}

package io.lordalix.minecraft.cubic.client;

/**
 * Whether a far box lies wholly within the reach the game draws itself.
 */
final class FarNearSkip {

    // Off with -Dlordalix.far.skipNear=false.
    static final boolean ENABLED = !"false".equals(System.getProperty("lordalix.far.skipNear"));
    static final double GROW = 0.0006;
    static final double MARGIN = 2;

    private FarNearSkip() {
    }

    static boolean dropped(double minX, double minY, double minZ, double maxX, double maxY,
                           double maxZ, double cx, double cy, double cz, double reach) {
        // The box's farthest corner across from the camera, grown with its full distance and a
        // margin, must stay inside the reach.
        double fx = Math.max(Math.abs(minX - cx), Math.abs(maxX - cx));
        double fz = Math.max(Math.abs(minZ - cz), Math.abs(maxZ - cz));
        double across = Math.sqrt(fx * fx + fz * fz);
        double fy = Math.max(Math.abs(minY - cy), Math.abs(maxY - cy));
        // Height only widens the margin; the reach is tested across the ground. A level corner
        // 1000 across grows by about 0.85, so it is dropped only when reach exceeds 1002.85.
        double grow = GROW * Math.sqrt(across * across + fy * fy) * Math.sqrt(2);
        return across + grow + MARGIN < reach;
    }
}

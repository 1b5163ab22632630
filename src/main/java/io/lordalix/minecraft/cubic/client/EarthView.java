package io.lordalix.minecraft.cubic.client;

/**
 * Earth curvature for the far terrain: the ground drops quadratically with distance beyond a flat radius around
 * the camera. Off unless the lordalix.far.curvature system property is true.
 */
final class EarthView {
    static final boolean ENABLED = Boolean.getBoolean("lordalix.far.curvature");

    static boolean cutsWater(boolean shaderPack) {
        return ENABLED && !shaderPack;
    }

    /** Earth's radius in metres. */
    static final double RADIUS = 6_371_000;

    /** Distance from the camera, in blocks, within which the ground does not drop. */
    static final double FLAT = 2_000;

    static final int WATER_GRID = 1024;

    private EarthView() {
    }

    /**
     * Curvature for the camera's height above ground: none below 1500, full from 6000, smoothstepped between.
     * None with a shader pack, for a height that is not finite, or for a scale that is not positive.
     */
    static float curvature(double heightAboveGround, double blocksPerMetre, boolean shaderPack) {
        // !(blocksPerMetre > 0) also rejects NaN.
        if (shaderPack || !Double.isFinite(heightAboveGround) || !(blocksPerMetre > 0)) return 0;
        // A height of 3750 gives t = 0.5 and smoothstep 0.5, half the full bend.
        double t = Math.clamp((heightAboveGround - 1_500) / 4_500, 0, 1);
        double lifted = t * t * (3 - 2 * t);
        return (float) lifted * full(blocksPerMetre);
    }

    /** Coefficient k of the drop k * r^2 at full bend: 1 / (2 R) scaled to blocks. */
    static float full(double blocksPerMetre) {
        // At one block per metre k ≈ 7.85e-8, so 10,000 blocks past FLAT drops about 7.85 blocks.
        return (float) (1 / (2 * RADIUS * blocksPerMetre));
    }

    /** Drop of the ground at horizontal offset (x, z) from the camera. */
    static double drop(double x, double z, float curvature) {
        double r = Math.max(0, Math.hypot(x, z) - FLAT);
        return curvature * r * r;
    }

    /** Drop at the farthest corner of a box relative to the camera, with each axis distance grown by grow. */
    static double drop(double minX, double maxX, double minZ, double maxZ,
                       double camX, double camZ, double grow, float curvature) {
        if (curvature == 0) return 0;
        // grow is added to each axis before the hypotenuse, so the drop is never less than at the
        // box's true farthest corner.
        double dx = Math.max(Math.abs(minX - camX), Math.abs(maxX - camX)) + grow;
        double dz = Math.max(Math.abs(minZ - camZ), Math.abs(maxZ - camZ)) + grow;
        return drop(dx, dz, curvature);
    }
}

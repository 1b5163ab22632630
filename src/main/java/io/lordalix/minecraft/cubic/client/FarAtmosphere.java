package io.lordalix.minecraft.cubic.client;

final class FarAtmosphere {
    // Off unless the lordalix.far.atmosphere system property is set to true.
    static final boolean ENABLED = Boolean.getBoolean("lordalix.far.atmosphere");

    static final int FIRST_SMOOTH = 5;

    // Cruise smoothing, turned off with lordalix.far.cruiseSmooth=false. It only
    // applies when the normal smooth start lies just past FIRST_SMOOTH (up to three rings).
    static final boolean CRUISES = !"false".equals(System.getProperty("lordalix.far.cruiseSmooth"))
            && FarMesher.SMOOTH_FROM > FIRST_SMOOTH
            && FarMesher.SMOOTH_FROM <= FIRST_SMOOTH + 3;

    static int smoothFrom(boolean cruise) {
        return cruise ? FIRST_SMOOTH : FarMesher.SMOOTH_FROM;
    }

    // Cruising starts above the enter height and, once on, holds down to the stay height.
    private static final double FAR_CRUISE_Y_STAY = 1600.0;
    private static final double FAR_CRUISE_Y_ENTER = 2200.0;

    private FarAtmosphere() {
    }

    // Height range over which the blend ramps, starting 2000 blocks up.
    private static final double BLEND_HEIGHT = 4000.0;

    static boolean cruise(double y, boolean smooth) {
        return cruise(y, smooth, false);
    }

    // Pack rings never cruise.
    static boolean cruise(double y, boolean smooth, boolean packRings) {
        // smooth picks the threshold: a caller already cruising stays on down to 1600, while
        // others need more than 2200. Non-finite heights never cruise.
        return !packRings && Double.isFinite(y) && y > (smooth ? FAR_CRUISE_Y_STAY : FAR_CRUISE_Y_ENTER);
    }

    // Smoothstep from 0 to 1 as the height rises through the blend range.
    static float blend(double nearBlocks) {
        if (!Double.isFinite(nearBlocks)) return 0.0f;
        // The ramp runs from 2000 to 6000 blocks: at 3000, t is 0.25 and the blend is 0.15625; at
        // 4000 both are 0.5.
        double t = Math.clamp((nearBlocks - 2000.0) / BLEND_HEIGHT, 0.0, 1.0);
        return (float) (t * t * (3.0 - 2.0 * t));
    }
}

package io.lordalix.minecraft.cubic.earth;

/**
 * A climate zone, derived from a Köppen-Geiger class and the mean and warmest-month temperatures.
 *
 * <p>Two zones are keyed by the warmest month rather than by the Köppen class: {@link #TUNDRA} and
 * {@link #ICE}. A place whose warmest month stays under {@link #TUNDRA_WARMEST} is tundra, and a
 * place whose warmest month stays below {@link #ICE_WARMEST} is ice.
 */
enum ClimateZone {
    RAINFOREST, TROPICAL_DRY, HOT_DESERT, COLD_DESERT, HOT_STEPPE, COLD_STEPPE, MEDITERRANEAN,
    SUBTROPICAL, OCEANIC, SUBPOLAR_OCEANIC, CONTINENTAL, SUBARCTIC, TUNDRA, ICE;

    /** Warmest-month temperature below which the zone is tundra. */
    static final double TUNDRA_WARMEST = 9.0;

    /** Warmest-month temperature below which even the warmest month freezes: ice. */
    static final double ICE_WARMEST = 0.0;

    /**
     * The warmest-month tests run before the Köppen class, so they override it; for example, any
     * class with warmest 5.0 gives TUNDRA.
     */
    static ClimateZone of(int koppen, double mean, double warmest) {
        // Ice must be tested before tundra: every warmest value below 0 is also below 9, so
        // swapping the two tests would never give ICE.
        if (warmest < ICE_WARMEST) return ICE;
        if (warmest < TUNDRA_WARMEST) return TUNDRA;
        return switch (koppen) {
            // Under a mean of 18, cases 1 to 4 give OCEANIC, not a tropical zone.
            case 1, 2 -> mean < 18.0 ? OCEANIC : RAINFOREST;
            case 3, 4 -> mean < 18.0 ? OCEANIC : TROPICAL_DRY;
            case 5, 6 -> mean >= 18.0 ? HOT_DESERT : COLD_DESERT;
            case 7, 8 -> mean >= 18.0 ? HOT_STEPPE : COLD_STEPPE;
            case 9, 15 -> SUBTROPICAL;
            case 10, 16 -> OCEANIC;
            case 11, 17 -> SUBPOLAR_OCEANIC;
            case 12, 13, 14 -> MEDITERRANEAN;
            case 18, 19, 26, 27 -> CONTINENTAL;
            case 20, 21, 24, 25, 28, 29, 30, 31 -> SUBARCTIC;
            // Cases 22 and 23 split on a mean of 3.0, where other cases split on 18.0.
            case 22, 23 -> mean < 3.0 ? SUBARCTIC : MEDITERRANEAN;
            // unclassified: the mean does the sorting
            default -> mean >= 18.0 ? TROPICAL_DRY : mean >= 10.0 ? SUBTROPICAL : mean >= 0.0 ? CONTINENTAL : SUBARCTIC;
        };
    }
}

package io.lordalix.minecraft.cubic;

import java.util.stream.Stream;

/**
 * Point-of-interest storage addressed in cube units.
 */
public interface CubicPoiStore {
    /** The POI sections belonging to a cube. */
    Stream<?> lordalix$cubicSections(long cubeKey);

    /** Forget a cube's POI state. */
    void lordalix$forget(long cubeKey);
}

/*
 * Feeds ColumnSurveys an executor that runs work at once and a column lookup that always reports
 * ground at 64. buried then answers -1 until drain runs, 1 for a buried cube, and 0 once a cave
 * reaches it.
 */
package io.lordalix.minecraft.cubic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Cubes under the ground stay buried until a cave reaches them from a standing cube. */
class ColumnSurveysTest {

    @Test
    void anOpenedCubeOpensTheBuriedCubesBehindItInTurn() {
        // Ground at y 64 all around: cubes 0 to 2 lie more than 16 blocks under it, cube 3 stands.
        var surveys = new ColumnSurveys(false, false, Runnable::run, (column, x, z) -> new long[] {column, 64});
        assertEquals(-1, surveys.buried(0, 2, 0, 9));
        surveys.drain(0);
        assertEquals(1, surveys.buried(0, 1, 0, 9));
        // A cave open downwards through cubes 3 and 2 reaches cube 1.
        surveys.openBehind(0, 3, 0, 1, 9);
        surveys.openBehind(0, 2, 0, 1, 9);
        assertEquals(0, surveys.buried(0, 1, 0, 9));
        // Cube 0 lies below the reached cube 1, so it still answers 1.
        assertEquals(1, surveys.buried(0, 0, 0, 9));
    }
}

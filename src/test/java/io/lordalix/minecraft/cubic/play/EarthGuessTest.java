/*
 * EarthGuess.points is 5000 × e^(-km / 2000), rounded: 2000 km gives 5000 / e ≈ 1839.4, so 1839,
 * and 10,000 km gives 33.7, so 34.
 */
package io.lordalix.minecraft.cubic.play;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Where on Earth: a guess scores by how far off it is. */
class EarthGuessTest {

    @Test
    void fiveThousandAtTheSpotFallingByEEveryTwoThousandKm() {
        assertEquals(5000, EarthGuess.points(0));
        assertEquals(1839, EarthGuess.points(2000));
        assertEquals(34, EarthGuess.points(10_000));
        assertEquals(0, EarthGuess.points(20_015));
    }
}

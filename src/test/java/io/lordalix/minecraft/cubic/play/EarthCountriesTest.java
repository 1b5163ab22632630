/*
 * Looks up points on different continents through EarthCountries.at and compares the name of the
 * country each one falls in. A point in the open South Atlantic, -30, -15, returns null.
 */
package io.lordalix.minecraft.cubic.play;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The bundled borders name the country at places far apart, and none in the open sea. */
class EarthCountriesTest {

    @Test
    void placesFarApartFindTheirCountry() {
        assertEquals("Kenya", EarthCountries.at(-1.29, 36.82).name());
        assertEquals("Brazil", EarthCountries.at(-15.79, -47.88).name());
        assertEquals("India", EarthCountries.at(28.61, 77.21).name());
        assertEquals("Australia", EarthCountries.at(-23.70, 133.88).name());
        assertEquals("Canada", EarthCountries.at(62.45, -114.37).name());
        assertEquals("Singapore", EarthCountries.at(1.35, 103.82).name());
        assertNull(EarthCountries.at(-30, -15));
    }
}

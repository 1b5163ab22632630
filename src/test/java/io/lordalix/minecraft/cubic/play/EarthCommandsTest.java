/*
 * Runs /earth border commands as the console on a fresh EarthServer and reads back the Border that
 * EarthSpawns then holds for that server. run returns 1 when a command took and 0 when it was
 * refused, so each test pairs that result with contains checks just inside and just outside the
 * edges.
 */
package io.lordalix.minecraft.cubic.play;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /earth border box, around and country: what each border lets in. */
class EarthCommandsTest {

    @RegisterExtension
    final EarthServer earth = new EarthServer();

    /**
     * orElseThrow fails the test when no border is stored, so this is only called after a command
     * that returned 1.
     */
    private EarthSpawns.Border border() {
        return EarthSpawns.of(earth.server).border().orElseThrow();
    }

    @Test
    void aBoxTakesItsEdgesAndRefusesAFlatOrBackwardOne() {
        // The first and third values are equal here, so the box has no height and is refused.
        assertEquals(0, earth.run("earth border box 1 -1 1 1"));
        // Here the fourth value is below the second, so the box runs backward and is refused as
        // well.
        assertEquals(0, earth.run("earth border box -1 2 1 -2"));
        // Both refusals leave no border stored at all.
        assertEquals(Optional.empty(), EarthSpawns.of(earth.server).border());
        assertEquals(1, earth.run("earth border box -1 -2 1 2"));
        assertTrue(border().contains(1, 2));
        assertTrue(border().contains(-1, -2));
        // The edges themselves count as inside, but 0.001 past either one is outside.
        assertFalse(border().contains(1.001, 0));
        assertFalse(border().contains(0, -2.001));
    }

    @Test
    void aroundReachesTheKilometresFromTheSpawnWiderAwayFromTheEquator() {
        // 100 km is 0.898° of latitude, and of longitude at the equator.
        assertEquals(1, earth.run("earth border around 100"));
        // 100 / 111.195 is about 0.899 degrees, so 0.89 lies within the border and 0.91 lies past
        // it on either axis.
        assertTrue(border().contains(0.89, -0.89));
        assertFalse(border().contains(0.91, 0));
        assertFalse(border().contains(0, -0.91));
        // At 60° a degree of longitude is half as long.
        EarthSpawns.of(earth.server).setSpawn(EarthSpawns.Spot.at(60, 10));
        assertEquals(1, earth.run("earth border around 100"));
        // At 60°, 0.899 / cos 60° is about 1.80 degrees of longitude, so 11.79 is inside and 11.81
        // is outside, while latitude still reaches only about 0.9.
        assertTrue(border().contains(60.89, 11.79));
        assertFalse(border().contains(60, 11.81));
        assertFalse(border().contains(60.91, 10));
        // Cut at 80° rather than carried over the pole.
        EarthSpawns.of(earth.server).setSpawn(EarthSpawns.Spot.at(79.5, 10));
        assertEquals(1, earth.run("earth border around 100"));
        // 79.5 + 0.899 would be about 80.4, so the north edge is held at 80.
        assertEquals(80, border().north());
    }

    @Test
    void aCountryBorderIsTheCountryNotItsBox() {
        // An unknown country name is refused with 0 and sets no border.
        assertEquals(0, earth.run("earth border country atlantis"));
        // A lowercase three-letter code finds the country, and the stored label is its full name.
        assertEquals(1, earth.run("earth border country fra"));
        assertEquals("France", border().label());
        assertTrue(border().contains(48.86, 2.35)); // Paris
        assertFalse(border().contains(42.0, 2.0)); // Catalonia, inside France's box
        assertFalse(border().contains(52.52, 13.40)); // Berlin
        // A country the border data no longer has leaves its box in force.
        EarthSpawns.Border gone = new EarthSpawns.Border(40, 0, 50, 10, "Atlantis");
        assertTrue(gone.contains(42.0, 2.0));
        assertFalse(gone.contains(39.9, 2.0));
    }
}

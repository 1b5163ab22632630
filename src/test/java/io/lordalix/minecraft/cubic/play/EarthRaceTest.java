/*
 * Starts races to the Serengeti place with EarthRace.start and moves players to set distances
 * north of it. The server is ticked a second at a time through EarthServer.second, so the race
 * check runs between moves. Winning is read from the messages each player was sent, using
 * EarthServer.told.
 */
package io.lordalix.minecraft.cubic.play;

import net.minecraft.class_1934;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A race is won by the first fair racer within a quarter of a kilometre of the place. */
class EarthRaceTest {

	/** Degrees of latitude in a kilometre. */
	private static final double KM = 1 / 111.195;

	private static final EarthPlaces.Place PLACE = EarthPlaces.find("serengeti").orElseThrow();

	@RegisterExtension
	final EarthServer earth = new EarthServer();

	/**
	 * Places a player km kilometres due north of the place, turning kilometres into degrees of
	 * latitude through KM.
	 */
	private class_3222 racer(String name, double km) {
		return earth.player(name, PLACE.latitude() + km * KM, PLACE.longitude());
	}

	@Test
	void theFirstWithinAQuarterKilometreWins() {
		EarthRace.start(earth.server, PLACE);
		// 0.26 km is just outside a quarter of a kilometre, so Bob's second passes with no winner.
		class_3222 bob = racer("Bob", 0.26);
		earth.second();
		assertFalse(EarthServer.told(bob, "won the race"));
		class_3222 ann = racer("Ann", 0.24);
		earth.second();
		// Bob, who did not win, is told of Ann's win, so the result reaches players other than the
		// winner.
		assertTrue(EarthServer.told(bob, "Ann won the race to Serengeti, Tanzania in 0 minutes!"));
		// The race is over: nobody wins it again.
		earth.put(bob, PLACE.latitude(), PLACE.longitude());
		earth.second();
		// Bob now stands on the place itself, yet the finished race names no new winner.
		assertFalse(EarthServer.told(ann, "Bob won"));
	}

	@Test
	void travellersAndSpectatorsCannotWin() {
		EarthRace.start(earth.server, PLACE);
		class_3222 ann = racer("Ann", 0);
		// travelled takes Ann out of the race, even though she stands on the place.
		EarthRace.travelled(ann);
		assertTrue(EarthServer.told(ann, "That trip takes you out of the race."));
		class_3222 bob = racer("Bob", 0);
		EarthServer.mode(bob, class_1934.field_9219);
		earth.second();
		assertFalse(EarthServer.told(ann, "won the race"));
		// A new race lets everyone back in.
		EarthRace.start(earth.server, PLACE);
		earth.second();
		// Ann was at distance 0 all along, so the new race lets her win on the very next second.
		assertTrue(EarthServer.told(bob, "Ann won the race"));
	}
}

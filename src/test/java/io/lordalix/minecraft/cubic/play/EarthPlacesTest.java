/*
 * Feeds typed text through EarthPlaces.find and compares the id of the place it finds. Case, outer
 * spaces, dashes and stray punctuation do not change the match, and a region name on its own can
 * find a place.
 */
package io.lordalix.minecraft.cubic.play;

import java.util.Optional;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The globe's search box: a typed id, name or "place, region" finds a curated place. */
class EarthPlacesTest {
	static Optional<String> found(String typed) {
		return EarthPlaces.find(typed).map(EarthPlaces.Place::id);
	}

	@Test
	void typedTextFindsAPlaceWhateverItsCaseAndPunctuation() {
		assertEquals(Optional.of("ha_long_bay"), found("  HA_LONG-bay! "));
		assertEquals(Optional.of("whitsundays"), found("Whitsundays"));
		assertEquals(Optional.of("matterhorn"), found("Matterhorn, Switzerland"));
		// Part of a label finds the first place holding it.
		assertEquals(Optional.of("serengeti"), found("tanzania"));
		// Text made only of spaces and punctuation finds nothing.
		assertEquals(Optional.empty(), found(" -,. "));
		assertEquals(Optional.empty(), found("atlantis"));
	}
}

/*
 * Sends tpa and tpahere requests between two players 30° of longitude apart, at 1 level per 1000
 * km, then checks who moved and whose levels went down. Under tpa, accepting moves the requester
 * to the one who accepts; under tpahere, the one who accepts moves to the requester.
 */
package io.lordalix.minecraft.cubic.play;

import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /earth tpa and tpahere: whoever the accepted request moves pays for the trip. */
class EarthTeleportsTest {

	@RegisterExtension
	final EarthServer earth = new EarthServer();

	@BeforeEach
	void start() {
		EarthConfig.TRAVEL_LEVELS_PER_1000_KM.set(1);
	}

	@Test
	void theOneWhoMovesPays() {
		class_3222 ann = earth.player("Ann", 0, 0);
		class_3222 bob = earth.player("Bob", 0, 30); // 3336 km: 3 levels
		ann.field_7520 = 5;
		bob.field_7520 = 4;
		// tpa sends Ann's request to Bob, and his plain tpaccept answers it.
		assertEquals(1, earth.run(ann.method_5671(), "earth tpa Bob"));
		assertEquals(1, earth.run(bob.method_5671(), "earth tpaccept"));
		assertEquals(bob.method_19538(), ann.method_19538());
		// Ann moved and paid 3 of her 5 levels, while Bob kept all 4 of his.
		assertEquals(2, ann.field_7520);
		assertEquals(4, bob.field_7520);

		earth.put(ann, 0, 0);
		assertEquals(1, earth.run(ann.method_5671(), "earth tpahere Bob"));
		// This accept names Ann, where the first one named nobody.
		assertEquals(1, earth.run(bob.method_5671(), "earth tpaccept Ann"));
		assertEquals(ann.method_19538(), bob.method_19538());
		assertEquals(2, ann.field_7520);
		// Bob moved this time and paid 3 of his 4 levels, while Ann stayed at 2.
		assertEquals(1, bob.field_7520);
	}

	@Test
	void aRequestTheMoverCannotPayForIsUsedUp() {
		class_3222 ann = earth.player("Ann", 0, 0);
		class_3222 bob = earth.player("Bob", 0, 30);
		assertEquals(1, earth.run(ann.method_5671(), "earth tpa Bob"));
		// Ann has no levels, so the accept fails and she stays at longitude 0.
		assertEquals(0, earth.run(bob.method_5671(), "earth tpaccept"));
		assertEquals(0, EarthRules.where(ann).longitude(), 1e-9);
		assertTrue(EarthServer.told(ann, "This trip costs 3 experience levels; you have 0."));
		// The failed accept used up the request, so a second accept finds nothing to answer.
		assertEquals(0, earth.run(bob.method_5671(), "earth tpaccept"));
		assertTrue(EarthServer.told(bob, "No teleport request to answer."));
	}
}

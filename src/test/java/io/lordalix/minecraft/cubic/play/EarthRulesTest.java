/*
 * Exercises EarthRules on an EarthServer: great-circle distances, the level cost of a trip and its
 * cooldown, who travels free, and how the border holds walkers and trips. Every test starts at 1
 * level per 1000 km with a 30 s cooldown. pay takes levels and starts the cooldown. tick, which
 * EarthServer.second runs, moves walkers back inside the border.
 */
package io.lordalix.minecraft.cubic.play;

import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Travel by command costs levels and waits out a cooldown; walkers stay inside the border. */
class EarthRulesTest {

	@RegisterExtension
	final EarthServer earth = new EarthServer();

	@BeforeEach
	void start() {
		EarthConfig.TRAVEL_LEVELS_PER_1000_KM.set(1);
		EarthConfig.TRAVEL_COOLDOWN.set(30);
	}

	@Test
	void kilometersAlongGreatCircles() {
		// One degree of arc on a sphere of radius 6371 km is 111.195 km, both along the equator
		// and along a meridian.
		assertEquals(111.195, EarthRules.kilometers(0, 0, 0, 1), 1e-3);
		assertEquals(111.195, EarthRules.kilometers(45, 10, 46, 10), 1e-3);
		// Antipodes: half the circumference.
		assertEquals(20_015.114, EarthRules.kilometers(10, 20, -10, -160), 1e-3);
	}

	@Test
	void tripsCostTheRatePerThousandKmRoundedAndAtLeastOne() {
		EarthConfig.TRAVEL_LEVELS_PER_1000_KM.set(2);
		class_3222 ann = earth.player("Ann", 0, 0);
		// At 2 levels per 1000 km, 31° is 3447 km and costs 6.89, rounded to 7; 1112 km costs
		// 2.22, rounded to 2; 56 km costs 0.11, raised to the minimum of 1.
		assertEquals(7, EarthRules.cost(ann, 0, 31)); // 3447 km
		assertEquals(2, EarthRules.cost(ann, 0, 10)); // 1112 km
		assertEquals(1, EarthRules.cost(ann, 0, 0.5)); // 56 km
	}

	@Test
	void anUnknownEndCountsAsAThousandKmAndRateZeroIsFree() {
		EarthConfig.TRAVEL_LEVELS_PER_1000_KM.set(3);
		class_3222 ann = earth.player("Ann", 0, 0);
		// A NaN end is unknown, so the trip is charged as 1000 km, which is 3 levels at this rate.
		assertEquals(3, EarthRules.cost(ann, Double.NaN, 0));
		ann.method_14251(earth.overworld, 0, 64, 0, 0, 0);
		// After the call with earth.overworld, Ann's own end is the unknown one, so even 100° of
		// longitude costs just the 1000 km rate of 3.
		assertEquals(3, EarthRules.cost(ann, 0, 100));
		EarthConfig.TRAVEL_LEVELS_PER_1000_KM.set(0);
		assertEquals(0, EarthRules.cost(ann, 0, 100));
	}

	@Test
	void aPaidTripTakesItsLevelsAndHoldsTheNextForTheCooldown() {
		class_3222 ann = earth.player("Ann", 0, 0);
		ann.field_7520 = 10;
		// The first trip, 1112 km, costs 1 level and starts the 30 s cooldown.
		assertTrue(EarthRules.pay(ann.method_5671(), ann, 0, 10));
		assertEquals(9, ann.field_7520);
		// A second trip within the cooldown is refused and takes no levels.
		assertFalse(EarthRules.pay(ann.method_5671(), ann, 0, 10));
		assertTrue(EarthServer.told(ann, "You can travel again in 30 s."));
		assertEquals(9, ann.field_7520);
		// Logging out does not end it.
		EarthRules.loggedOut(ann);
		// The cooldown is still in force after loggedOut.
		assertFalse(EarthRules.pay(ann.method_5671(), ann, 0, 10));
	}

	@Test
	void aTripTooDearCostsNothingAndStartsNoCooldown() {
		class_3222 ann = earth.player("Ann", 0, 0);
		ann.field_7520 = 2;
		// 3447 km costs 3 levels at this rate, one more than Ann has.
		assertFalse(EarthRules.pay(ann.method_5671(), ann, 0, 31));
		assertTrue(EarthServer.told(ann, "This trip costs 3 experience levels; you have 2."));
		assertEquals(2, ann.field_7520);
		// The refused trip started no cooldown, so a 1-level trip goes through at once.
		assertTrue(EarthRules.pay(ann.method_5671(), ann, 0, 10));
		assertEquals(1, ann.field_7520);
	}

	@Test
	void operatorsCreativePlayersAndOtherSendersTravelFree() {
		class_3222 ann = earth.player("Ann", 0, 0);
		// A source that speaks for Ann but is built with level 2, which pay lets travel free.
		class_2168 operator = new class_2168(ann, ann.method_19538(), ann.method_51469(), 2, "Ann");
		// Ann has no levels, so any charge would refuse the trip.
		assertTrue(EarthRules.pay(operator, ann, 0, 10));
		// The server's own console source travels free too.
		assertTrue(EarthRules.pay(earth.server.method_3739(), ann, 0, 10));
		EarthServer.mode(ann, class_1934.field_9220);
		assertTrue(EarthRules.pay(ann.method_5671(), ann, 0, 10));
	}

	@Test
	void walkersOutsideTheBorderArePutBackWhereTheyWereInsideFacingBack() {
		// Edges from -1 to 1 in both latitude and longitude, with an empty label.
		EarthSpawns.of(earth.server).setBorder(new EarthSpawns.Border(-1, -1, 1, 1, ""));
		class_3222 ann = earth.player("Ann", 0, 0);
		earth.second();
		earth.put(ann, 0.5, 0.5);
		// This second records 0.5, 0.5 as Ann's last spot inside the border.
		earth.second();
		class_243 inside = ann.method_19538();
		ann.method_5808(0, 64, 0, 30, 0); // facing 30°
		earth.put(ann, 0, 1.01);
		// Gives Ann a velocity, so the test can see that the next check clears it.
		ann.method_18799(new class_243(1, 0, 0));
		earth.second();
		// The check returns Ann to her last spot inside, turns her yaw by 180° from 30 to 210, and
		// stops her.
		assertEquals(inside, ann.method_19538());
		assertEquals(210, ann.method_36454(), 1e-6);
		assertEquals(class_243.field_1353, ann.method_18798());
		assertTrue(EarthServer.told(ann, "You've reached the edge of this server's map."));
	}

	@Test
	void creativeOperatorsCrossAndPlayersFirstSeenOutsideAreOnlyWarned() {
		EarthSpawns.of(earth.server).setBorder(new EarthSpawns.Border(-1, -1, 1, 1, ""));
		class_3222 op = earth.player("Op", 0, 0.5);
		op.setPermissionLevel(2);
		EarthServer.mode(op, class_1934.field_9220);
		class_3222 bob = earth.player("Bob", 0, 2);
		earth.second();
		// Op crosses the east edge, and the next check leaves him where he is, with no warning.
		earth.put(op, 0, 1.5);
		class_243 crossed = op.method_19538();
		earth.second();
		assertEquals(crossed, op.method_19538());
		assertFalse(EarthServer.told(op, "edge"));
		// Bob was first seen outside at longitude 2 and has no inside spot to go back to, so he
		// stays where he is and is only warned.
		assertEquals(2, EarthRules.where(bob).longitude(), 1e-9);
		assertTrue(EarthServer.told(bob, "You've reached the edge of this server's map."));
	}

	@Test
	void tripsPastTheBorderAreRefused() {
		class_3222 ann = earth.player("Ann", 0, 0);
		// With no border set, a trip to latitude 79 is not refused.
		assertNull(EarthRules.refuse(ann, 79, 0));
		EarthSpawns.of(earth.server).setBorder(new EarthSpawns.Border(-1, -1, 1, 1, ""));
		// 1, -1 is a corner of the border, and the edges count as inside.
		assertNull(EarthRules.refuse(ann, 1, -1));
		// The refusal shows every edge to three decimals.
		assertEquals("That's outside this server's border (-1.000 to 1.000 latitude, -1.000 to 1.000 longitude).",
			EarthRules.refuse(ann, 0, 1.01));
		// A paying player is not charged for a trip the border then refuses.
		ann.field_7520 = 10;
		// pay returns true here, yet Ann keeps all 10 levels.
		assertTrue(EarthRules.pay(ann.method_5671(), ann, 0, 10));
		assertEquals(10, ann.field_7520);
	}
}

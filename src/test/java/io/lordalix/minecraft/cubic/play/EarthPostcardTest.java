/*
 * Round-trips positions through EarthPostcard.code and EarthPostcard.spot. code writes a latitude,
 * longitude and bearing as twelve letters in three dashed groups of four, and spot reads them
 * back. The tests cover precision, clamping and wrapping at the edges, lenient reading of typed
 * codes, and refusal of codes whose check fails. bearing turns a player's yaw into the compass
 * bearing that code takes.
 */
package io.lordalix.minecraft.cubic.play;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Place codes: what /earth code tells a player, /earth code <code> reads back. */
class EarthPostcardTest {

	/**
	 * The 32 letters of Crockford's Base32, in order, so a letter's index is its 5-bit value.
	 */
	private static final String LETTERS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

	@Test
	void codesComeBackToAboutAMetreAndTheNearestBearingStep() {
		// Each row holds latitude, longitude and bearing; the rows reach both corners of the
		// allowed range, and 16.875 falls between bearing steps.
		double[][] spots = {
			{37.7240, -119.6365, 0}, {-50.9423, -73.4068, 200}, {0.0001, 0.0001, 90},
			{79.99999, 179.99999, 354}, {-80, -180, 16.875}};
		for (double[] spot : spots) {
			String code = EarthPostcard.code(spot[0], spot[1], spot[2]);
			assertTrue(code.matches("[0-9A-Z&&[^ILOU]]{4}-[0-9A-Z&&[^ILOU]]{4}-[0-9A-Z&&[^ILOU]]{4}"), code);
			EarthPostcard.Spot back = EarthPostcard.spot(code);
			assertNotNull(back, code);
			// 5e-6 degrees of latitude is about 0.56 m.
			assertEquals(spot[0], back.latitude(), 5e-6, code);
			assertEquals(spot[1], back.longitude(), 5e-6, code);
			// Bearings are stored in 5.625° steps, 64 to a circle, so the bearing read back is
			// within half a step of the one written.
			assertEquals(spot[2], back.bearing(), 5.625 / 2, code);
		}
	}

	@Test
	void latitudeIsClampedAndLongitudeAndBearingWrap() {
		// 85 is held at 80, and 180 wraps to -180.
		EarthPostcard.Spot north = EarthPostcard.spot(EarthPostcard.code(85, 180, 359));
		assertEquals(80, north.latitude(), 1e-9);
		assertEquals(-180, north.longitude(), 1e-9);
		// 359 rounds to the nearest step, 360, which wraps to 0.
		assertEquals(0, north.bearing(), 1e-9);
		EarthPostcard.Spot south = EarthPostcard.spot(EarthPostcard.code(-90, -190, -90));
		assertEquals(-80, south.latitude(), 1e-9);
		// -190 wraps by 360 to 170, and a bearing of -90 wraps to 270.
		assertEquals(170, south.longitude(), 1e-5);
		assertEquals(270, south.bearing(), 1e-9);
	}

	@Test
	void typedCodesIgnoreCaseDashesAndLookalikesButNotTypos() {
		String code = EarthPostcard.code(0, 0, 0);
		assertEquals("G000-1000-0000", code);
		assertEquals(EarthPostcard.spot(code), EarthPostcard.spot("gOoo i0oo 0Oo0"));
		// L also reads as 1, and the dashes may be left out entirely.
		assertEquals(EarthPostcard.spot(code), EarthPostcard.spot("g000L0000000"));

		String yosemite = EarthPostcard.code(37.7240, -119.6365, 90);
		String plain = yosemite.replace("-", "");
		assertNull(EarthPostcard.spot(plain.substring(1)), "eleven letters");
		assertNull(EarthPostcard.spot(plain + "0"), "thirteen letters");
		assertNull(EarthPostcard.spot("U" + plain.substring(1)), "not a letter of the code");
		// The top bit of the last letter is the lowest bit of the bearing: one 4-bit group
		// changes, which the check always catches.
		char last = plain.charAt(11);
		// XOR with 16 flips the top bit of the last letter's 5-bit value and still gives a valid
		// letter, so only the check can refuse the result.
		assertNull(EarthPostcard.spot(plain.substring(0, 11) + LETTERS.charAt(LETTERS.indexOf(last) ^ 16)));
		// Far south the top group is zero, and changing it is caught too.
		for (int lon = -180; lon < 180; lon += 15) {
			// Latitude -72.69 with bearing 0, taken at every 15° of longitude, gives 24 codes
			// whose first letter is then changed.
			String south = EarthPostcard.code(-72.69, lon, 0).replace("-", "");
			for (char letter : LETTERS.toCharArray()) {
				// Bit 0 of the first letter lies outside the top group, so an even XOR confines
				// the change to the first letter's upper four bits.
				int changed = LETTERS.indexOf(letter) ^ LETTERS.indexOf(south.charAt(0));
				// Letters that differ in the top group alone.
				if (changed != 0 && (changed & 1) == 0)
					assertNull(EarthPostcard.spot(letter + south.substring(1)), letter + south);
			}
		}
	}

	@Test
	void yawTurnsIntoACompassBearing() {
		// Yaw 0 gives bearing 180 and yaw -90 gives 90, so the bearing is yaw + 180 taken modulo
		// 360.
		assertEquals(180, EarthPostcard.bearing(0));
		assertEquals(90, EarthPostcard.bearing(-90));
		assertEquals(270, EarthPostcard.bearing(90));
		assertEquals(0, EarthPostcard.bearing(180));
		// 450 is a full turn past 90, so it gives 270, the same as 90.
		assertEquals(270, EarthPostcard.bearing(450));
	}
}

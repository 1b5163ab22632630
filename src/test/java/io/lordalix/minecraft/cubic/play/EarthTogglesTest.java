/*
 * Runs /earth settings as the console and reads the values back from EarthConfig. Values one past
 * a range end are refused and leave the setting unchanged; values at the range ends are taken and
 * saved to the common toml. The address setting refuses a plain host name and trims the spaces
 * around an accepted one.
 */
package io.lordalix.minecraft.cubic.play;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /earth settings: a value outside its setting's range is refused and the setting left as it was. */
class EarthTogglesTest {

	@RegisterExtension
	final EarthServer earth = new EarthServer();

	@Test
	void numbersOutsideTheirRangeAreRefused() throws IOException {
		assertEquals(0, earth.run("earth settings travelCost 1001"));
		assertEquals(0, earth.run("earth settings travelCooldown 86401"));
		assertEquals(0, earth.run("earth settings webMapPort 0"));
		// The defaults stand after all three refusals: 0, 0 and 8123.
		assertEquals(0, EarthConfig.TRAVEL_LEVELS_PER_1000_KM.get());
		assertEquals(0, EarthConfig.TRAVEL_COOLDOWN.get());
		assertEquals(8123, EarthConfig.WEB_MAP_PORT.get());

		// 1000 and 65535 are the top ends of their ranges, and both are accepted.
		assertEquals(1, earth.run("earth settings travelCost 1000"));
		assertEquals(1, earth.run("earth settings webMapPort 65535"));
		assertEquals(1000, EarthConfig.TRAVEL_LEVELS_PER_1000_KM.get());
		assertEquals(65535, EarthConfig.WEB_MAP_PORT.get());
		// Saved through to the file.
		assertTrue(Files.readString(earth.folder.resolve("lordalix-common.toml"))
			.contains("travelLevelsPer1000Km = 1000"));
	}

	@Test
	void addressesThatAreNotIpAddressesAreRefused() {
		assertEquals(0, earth.run("earth settings webMapAddress my-server.local"));
		assertEquals("0.0.0.0", EarthConfig.WEB_MAP_ADDRESS.get());
		// The bracketed IPv6 loopback is taken, with the spaces around it trimmed before it is
		// stored.
		assertEquals(1, earth.run("earth settings webMapAddress  [::1] "));
		assertEquals("[::1]", EarthConfig.WEB_MAP_ADDRESS.get());
		// localhost is accepted as well.
		assertEquals(1, earth.run("earth settings webMapAddress localhost"));
	}
}

/*
 * Checks two parts of EarthConfig. home turns typed text into an EarthSettings point, either from
 * a place id or from latitude and longitude. The client sharpness steps are clamped to a range and
 * start again whenever a new sharpness is chosen. The temporary folder gives the client spec a
 * fresh file for each test.
 */
package io.lordalix.minecraft.cubic.play;

import io.lordalix.minecraft.cubic.earth.EarthSettings;
import io.lordalix.minecraft.cubic.far.Far;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The default home is a place id or coordinates on the map; sharpness steps stay in range. */
class EarthConfigTest {

	@TempDir
	Path folder;

	@AfterEach
	void drawAsBefore() {
		// The far renderer's tests read the far scale the steps set.
		Far.sharpness(1.0);
	}

	@Test
	void homeIsAPlaceIdOrCoordinatesWithinEightyDegrees() {
		// Spaces around an id or around the numbers are trimmed before the lookup.
		assertEquals(EarthSettings.at(45.9850, 7.7500), EarthConfig.home(" matterhorn "));
		assertEquals(EarthSettings.at(-45.5, 170), EarthConfig.home(" -45.5 , 170 "));
		assertNull(EarthConfig.home("45"));
		assertNull(EarthConfig.home("45,7,1"));
		assertNull(EarthConfig.home("north,east"));
		// A latitude of 81 is past the 80° limit, so home returns null, as it does for one part,
		// three parts or parts that are not numbers.
		assertNull(EarthConfig.home("81,7"));
	}

	@Test
	void sharpnessStepsStayBetweenNoneAndFast() {
		// Binds the client spec to a file in the temporary folder, so the setters below act on a
		// fresh config.
		EarthConfig.CLIENT_SPEC.acceptFile(folder.resolve("lordalix-client.toml"), () -> {});
		EarthConfig.setSharpness(EarthConfig.Sharpness.SHARP);
		EarthConfig.sharpnessSteps(5);
		// From SHARP, 5 steps is held at 2 and -1 is held at 0.
		assertEquals(2, EarthConfig.sharpnessSteps());
		EarthConfig.sharpnessSteps(-1);
		assertEquals(0, EarthConfig.sharpnessSteps());
		// A new choice starts again from its own sharpness.
		EarthConfig.sharpnessSteps(1);
		EarthConfig.setSharpness(EarthConfig.Sharpness.ULTRA);
		assertEquals(0, EarthConfig.sharpnessSteps());
	}
}

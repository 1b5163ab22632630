package io.lordalix.minecraft.cubic.earth;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_6880;

public final class EarthGenerator extends SurfaceGenerator {

	private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
	private static final class_2680 SANDSTONE = class_2246.field_9979.method_9564();
	private static final class_2680 PACKED_ICE = class_2246.field_10225.method_9564();
	private static final class_2680 BLUE_ICE = class_2246.field_10384.method_9564();
	private static final class_2680 MOSS = class_2246.field_28681.method_9564();
	private static final class_2680 PODZOL = class_2246.field_10520.method_9564();
	private static final class_2680 ANDESITE = class_2246.field_10115.method_9564();
	private static final class_2680 RED_SAND = class_2246.field_10534.method_9564();
	private static final class_2680 TERRACOTTA = class_2246.field_10415.method_9564();
	private static final class_2680 RED_SANDSTONE = class_2246.field_10344.method_9564();
	private static final class_2680 CALCITE = class_2246.field_27114.method_9564();
	private static final class_2680 POWDER_SNOW = class_2246.field_27879.method_9564();
	private static final class_2680 ORANGE_TERRACOTTA = class_2246.field_10184.method_9564();
	private static final class_2680 DIORITE = class_2246.field_10508.method_9564();
	private static final class_2680 POOL = class_2246.field_10382.method_9564(); // water surface
	private static final class_2680 BASALT = class_2246.field_29032.method_9564();
	private static final class_2680 BLACKSTONE = class_2246.field_23869.method_9564();
	private static final class_2680 TUFF = class_2246.field_27165.method_9564();
	private static final class_2680 RED_TERRACOTTA = class_2246.field_10328.method_9564();

	private final class_3541 patches; // dither and edge patches
	private final class_6880<class_1959> beach;
	private final class_6880<class_1959> snowyBeach;
	private final class_6880<class_1959> snowySlopes;
	private final class_6880<class_1959> frozenPeaks;
	private final class_6880<class_1959> stonyPeaks;
	private final class_6880<class_1959> meadow;
	private final class_6880<class_1959> taiga;
	private final class_6880<class_1959> forest;
	private final class_6880<class_1959> plains;
	private final class_6880<class_1959> desert;
	private final class_6880<class_1959> savanna;
	private final class_6880<class_1959> swamp;
	private final class_6880<class_1959> mangroveSwamp;
	private final class_6880<class_1959> snowyPlains;
	private final class_6880<class_1959> badlands;
	private final class_6880<class_1959> sparseJungle;
	private final class_6880<class_1959> windsweptSavanna;
	private final class_6880<class_1959> windsweptHills;

	private record Local(ClimateZone zone, double temperature, double warmest, double rain, int koppen) { }

	// Picks the surface for the land-cover class code of a column; null when the class has no rule here
	@Nullable
	private SurfaceGenerator.Surface covered(int code, int x, int z, int y, Local local, double steep, int roll,
			int slope, int voxel) {
		double temp = local.temperature();
		ClimateZone zone = local.zone();
		boolean cliff = steep > 1.25;
		// Steep ground wears bare stone in patches
		double deck = patches.method_15433(x / 11.0 + 3.3, z / 11.0 - 9.1);
		// rocky is set only above steep 0.8, and the bare share grows with slope: at steep 1.2 the
		// bound is 0.4 * 1.6 - 0.2 = 0.44.
		class_2680 rocky = steep > 0.8 && deck < (steep - 0.8) * 1.6 - 0.2 ? STONE : null;
		double warp = patches.method_15433(x / 70.0 + 41.3, z / 70.0 - 7.7);
		double biomeWarp = patches.method_15433(x / 70.0 - 13.9, z / 70.0 + 28.1);
		// warp and biomeWarp shift the 31-block noise coordinates, so patch edges bend and do not
		// follow the grid.
		double patch = 0.8 * patches.method_15433(x / 31.0 + 0.7 * warp, z / 31.0 + 0.7 * biomeWarp)
			+ 0.25 * patches.method_15433(x / 7.0 + 5.5, z / 7.0 - 2.2)
			+ ((mix(x, 1346458691L, z) & 1023) / 511.5 - 1.0) * 0.18; // dither in the seam
		boolean dry = zone == ClimateZone.COLD_DESERT || zone == ClimateZone.COLD_STEPPE;
		// Moor is oceanic or subpolar oceanic land with a warmest value under 14 and rain above
		// 800.
		boolean moor = (zone == ClimateZone.OCEANIC || zone == ClimateZone.SUBPOLAR_OCEANIC)
			&& local.warmest() < 14.0 && local.rain() > 800.0;
		// A NaN patch counts as not above 0.3, so it still passes here; within this branch MOSS
		// covers patch 0..0.3.
		if (code == 100 && mossyLava(x, z, local) && !(patch > 0.3)) {
			class_2680 cinder = !weathered(x, z, temp) && roll < 50 ? BLACKSTONE
				: roll < 75 ? COARSE_DIRT : BASALT;
			return new SurfaceGenerator.Surface(stonyPeaks, patch > 0.0 ? MOSS : patch < -0.4 ? TUFF : cinder,
				BASALT, 0, 0, 0, 0, 0, false);
		}
		if (code == 60 && volcanic(x, z)) {
			double flow = rockKind(x, z);
			class_2680 cap = weathered(x, z, temp)
				? patch < -0.3 ? TUFF
				: flow < -0.55 ? BLACKSTONE
				: flow < 0.1 ? BASALT
				: flow < 0.45 ? TUFF : COARSE_DIRT
				: patch < -0.55 ? TUFF : flow < 0.0 ? BLACKSTONE : BASALT;
			return new SurfaceGenerator.Surface(stonyPeaks, cap, BASALT,
				0, 0, 0, 0, 0, false);
		}
		boolean redCap = (zone == ClimateZone.HOT_DESERT || zone == ClimateZone.HOT_STEPPE) && outback(x, z);
		// Codes 80 and 90 never take the red cap. Other codes fall through when no branch below
		// matches.
		if (redCap && code != 80 && code != 90) {
			if (steep > 0.9)
				return new SurfaceGenerator.Surface(badlands, roll < 65 ? ORANGE_TERRACOTTA
					: Math.floorMod(y, 7) < 2 ? RED_TERRACOTTA : RED_SANDSTONE, RED_SANDSTONE, 0, 0, 0, 0, 0, false);
			if (code == 20 || code == 60 || code == 50)
				return new SurfaceGenerator.Surface(desert, RED_SAND, RED_SANDSTONE,
					0, 0, 0, 40, 40, false);
			if (code == 30 && (patch > 0.1 || roll < 40))
				return new SurfaceGenerator.Surface(savanna, RED_SAND, RED_SANDSTONE,
					0, 0, 0, 60, 60, false);
		}
		int eco = ecoregion(x, z);
		if (eco != 0 && y > 3062 && code != 70 && code != 80 && code != 40 && Ecoregions.get().biome(eco) == 10) {
			if (cliff) return rock();
			// roll shifts both bounds: at roll 50, gravel needs patch > 0.6 and coarse dirt patch
			// below -0.45. A roll under 6 never gives grass.
			class_2680 top = rocky != null ? rocky
				: patch > 0.45 + roll * 0.003 ? GRAVEL
				: !(patch < -0.3 - roll * 0.003) && roll >= 6 ? GRASS : COARSE_DIRT;
			return new SurfaceGenerator.Surface(windsweptHills, top, top == GRASS ? DIRT : STONE,
				0, 0, 0, 260, 262, false);
		}
		boolean ground = code == 10 || code == 30 || code == 20 || code == 90 || code == 1;
		if (eco != 0 && ground && !cliff && level(steep, 0.4, x, z, voxel) && temp >= 10.0) {
			int b = Ecoregions.get().biome(eco);
			// This can call back into this method: ecoregion biome 14 at y 66 or lower takes the
			// code-95 rules, which may in turn fall back to code 90.
			if (b == 14 && y <= 66) return covered(95, x, z, y, local, steep, roll, slope, voxel);
			if (b == 9) {
				if (mangroveClimate(local) && y <= 63 && patch > 0.4 && lagoon(x, z, waterY(x, z), 1))
					return new SurfaceGenerator.Surface(mangroveSwamp, MUD, MUD,
						45, 0, 0, 0, 0, false, SurfaceGenerator.Tree.MANGROVE);
				// The threshold is 0.75 up to 800 rain and falls to its 0.5 floor at 1400 rain:
				// 0.75 - 600 / 2400 = 0.5.
				if (steep < 0.25 && pooled(x, z, voxel, class_3532.method_15350(0.75 - (local.rain() - 800.0) / 2400.0, 0.5, 0.75),
					(px, pz) -> patches.method_15433(px / 90.0 + 41.7, pz / 90.0 - 8.3)
						+ patches.method_15433(px / 23.0 - 5.1, pz / 23.0 + 17.9) * 0.3))
					return new SurfaceGenerator.Surface(swamp, POOL, MUD, 0, 0, 0, 0, 0, false);
				return code == 10 ? new SurfaceGenerator.Surface(swamp, patch > 0.45 ? MUD : GRASS, DIRT, 12, 0, 0, 400, 420, false)
					: new SurfaceGenerator.Surface(swamp, patch > 0.1 ? MUD : GRASS, DIRT, 0, 0, 0, 520, 540, false);
			}
			boolean oak = b == 4 || b == 8;
			if (code == 10 && oak && temp >= 16.0 && local.rain() > 1100.0) {
				if (y < 102 && steep < 0.25 && patch > -0.2 && floodplain(x, z)) return new SurfaceGenerator.Surface(swamp, patch > 0.5 ? MUD : GRASS, DIRT,
					45, 0, 0, 260, 280, false);
				if (b == 8) return new SurfaceGenerator.Surface(plains, GRASS, DIRT, 30, 10, 0, 300, 320, false);
			}
		}
		// The peat check runs after the lava, volcanic, red-cap and ecoregion rules, so those win
		// over peat, but before the per-code switch.
		if (!cliff && rocky == null && peatland(code, x, z, local)) return peat(code, x, z, patch, voxel);
		switch (code) {
			case 1: {
				if (cliff) return rock();
				SurfaceGenerator.Surface ws = forest(local, patch, x, z, y);
				// Rocky ground overrides the forest, and forest trees are capped at 12.
				return rocky != null ? new SurfaceGenerator.Surface(stonyPeaks, rocky, STONE, 0, 0, 0, 0, 0, false) :
				new SurfaceGenerator.Surface(ws.biome(), GRASS, DIRT, Math.min(ws.trees(), 12),
					ws.spruce(), ws.birch(), 330, 360, ws.ferns(), ws.broadleaf());
			}
			case 10: {
				if (steep > 1.7) return rock();
				SurfaceGenerator.Surface fs = forest(local, patch, x, z, y);
				// Code 10 ignores the 1.25 cliff cut. It turns stone in patches from steep 1.3 and
				// is all rock above 1.7; at steep 1.6 the bound is 0.3.
				if (steep > 1.3 && deck < (steep - 1.3) * 2.0 - 0.3) {
					return new SurfaceGenerator.Surface(fs.biome(), STONE, STONE, 0, 0, 0, 0, 0, false);
				}
				return steep > 0.8 ? new SurfaceGenerator.Surface(fs.biome(), patch > 0.35 ? PODZOL : GRASS, DIRT,
					fs.trees() * 3 / 4, fs.spruce(), fs.birch(), fs.grass() / 2, fs.flowers() / 2, fs.ferns(), fs.broadleaf())
					: fs;
			}
			case 20:
				// Rocky ground is used only at -3 or warmer; colder rocky columns fall to rock().
				if (!cliff && (rocky == null || !(temp < -3.0))) {
					class_2680 gs = rocky != null ? rocky : !(patch > 0.4) && roll >= 20 ? GRASS : COARSE_DIRT;
					// trees is a 0/1 factor: on slopes over 6, or with a top that is not grass,
					// every tree count below becomes zero.
					int trees = slope <= 6 && gs == GRASS ? 1 : 0;
					// The moor check comes before the subalpine and climate-zone rules.
					if (moor) return moor(patch, roll, rocky);
					if (subalpine(y, local) && !montaneGrassland(x, z))
						return new SurfaceGenerator.Surface(taiga, gs, DIRT, 40 * trees, 10, 0, 250, 270, true);
					SurfaceGenerator.Surface surface;
					switch (zone) {
						case HOT_DESERT:
							surface = new SurfaceGenerator.Surface(desert, rocky != null ? rocky : patch > 0.2 ? COARSE_DIRT : SAND,
								SANDSTONE, 0, 0, 0, 25, cacti(x, z) ? 31 : 25, false);
							break;
						case COLD_DESERT:
						case COLD_STEPPE:
							surface = temp < -3.0 ? new SurfaceGenerator.Surface(snowyPlains, gs, DIRT, 0, 0, 0, 200, 210, false)
								: sagebrush(rocky != null ? rocky : !(patch > 0.3) && roll >= 55 ? GRASS : scrubGround(x, z), trees);
							break;
						case TROPICAL_DRY:
						case HOT_STEPPE:
							surface = new SurfaceGenerator.Surface(patch > 0.5 ? windsweptSavanna : savanna, gs, DIRT,
								7 * trees, 0, 0, 320, 330, false, SurfaceGenerator.Tree.ACACIA);
							break;
						case MEDITERRANEAN:
							surface = parched(local) ? garrigue(x, z, local, patch, rocky, trees)
								: new SurfaceGenerator.Surface(plains, gs, DIRT, 9 * trees, temp < 10.0 ? 5 : 0, 0, 330, 350,
									false);
							break;
						case TUNDRA:
						case ICE:
							surface = new SurfaceGenerator.Surface(temp < -3.0 ? snowyPlains : meadow, gs, DIRT, 0, 0, 0, 250, 300, false);
							break;
						case RAINFOREST:
							surface = new SurfaceGenerator.Surface(sparseJungle, gs, DIRT, 15 * trees, 0, 0, 320, 340, true,
								SurfaceGenerator.Tree.JUNGLE);
							break;
						case SUBPOLAR_OCEANIC:
							surface = new SurfaceGenerator.Surface(temp < -3.0 ? snowyPlains : plains, gs, DIRT, 6 * trees, 4, 5, 250, 260, false);
							break;
						case SUBARCTIC:
							surface = temp < -3.0 ? new SurfaceGenerator.Surface(snowyPlains, gs, DIRT, 0, 0, 0, 250, 260, false)
								: boreal(gs, patch, trees);
							break;
						default:
							surface = new SurfaceGenerator.Surface(plains, gs, DIRT, 9 * trees, temp < 6.0 ? 6 : 0, 1,
								330, 350, false, patch < 0.0 ? SurfaceGenerator.Tree.AZALEA : SurfaceGenerator.Tree.OAK);
							break;
					}
					return surface;
				}
				return rock();
			case 30:
				if (!cliff && (rocky == null || !(temp < -3.0))) {
					class_2680 ss = rocky != null ? rocky : GRASS;
					if (temp < -3.0) {
						return new SurfaceGenerator.Surface(snowyPlains, ss, DIRT, 0, 0, 0, 160, 170, false);
					}
					if (dry && ss == GRASS && (patch > 0.35 || roll < 60))
						return sagebrush(scrubGround(x, z), 0);
					return grassland(ss, x, z, local, patch, moor, roll, rocky);
				}
				return rock();
			case 40:
			{
				if (cliff) {
					return rock();
				}
				if (!dry && zone != ClimateZone.HOT_DESERT && zone != ClimateZone.HOT_STEPPE) {
					double basin = patches.method_15433(x / 260.0 + 31.7, z / 260.0 - 12.3)
						+ patches.method_15433(x / 17.0 - 5.1, z / 17.0 + 77.9) * 0.2;
					// Share of fallow ground: more on dry land, none on hot wet land
					double bar = local.rain() < 900.0 || zone == ClimateZone.MEDITERRANEAN
						? -0.25 - class_3532.method_15350((900.0 - local.rain()) * 0.0015, 0.0, 0.6)
						: local.rain() > 1500.0 && temp > 18.0 ? 9.0 : 0.62;
					class_2680 fs = rocky != null ? rocky : basin > bar ? COARSE_DIRT : GRASS;
					if (temp < -3.0) {
						return new SurfaceGenerator.Surface(snowyPlains, fs, DIRT, 0, 0, 0, 160, 170, false);
					}
					// Only the 9.0 bar reaches here; it gives sparse plains in place of grassland.
					if (bar > 1.0) {
						return new SurfaceGenerator.Surface(plains, fs, DIRT, 1, 0, 0, 330, 360, false);
					}
					return grassland(fs, x, z, local, patch, moor, roll, rocky);
				}
				return new SurfaceGenerator.Surface(plains, rocky != null ? rocky : GRASS, DIRT, 2, 0, 0, 340, 360,
					false);
			}
			case 60:
			{
				// A beach needs gentle, non-volcanic ground at y 70 or lower with sea within 64.
				if (!cliff && level(steep, 0.6, x, z, voxel) && y <= 70 && !volcanic(x, z) && seaWithin(x, z, 64, voxel))
					return new SurfaceGenerator.Surface(temp < 0.0 ? snowyBeach : beach, SAND, SAND, 0, 0, 0, 0, 0, false);
				boolean hot = zone == ClimateZone.HOT_DESERT || zone == ClimateZone.HOT_STEPPE || zone == ClimateZone.TROPICAL_DRY;
				boolean arid = hot || dry;
				// Wet, temperate rock below y 362 on gentle slopes takes the code-30 rules.
				if (!arid && !cliff && steep < 0.7 && local.rain() > 700.0 && y < 362 && temp > 0.0)
					return covered(30, x, z, y, local, steep, roll, slope, voxel);
				if (arid && (cliff || steep > 0.9))
					return new SurfaceGenerator.Surface(badlands, band(y), TERRACOTTA, 0, 0, 0, 0, 0, false);
				if (arid && redRock(x, z)) {
					if (steep > 0.4)
						return new SurfaceGenerator.Surface(badlands, patch > 0.1 ? ORANGE_TERRACOTTA : TERRACOTTA,
							TERRACOTTA, 0, 0, 0, 0, 0, false);
					return new SurfaceGenerator.Surface(desert, RED_SAND, RED_SANDSTONE, 0, 0, 0, 0, 0, false);
				}
				if (arid && steep < 0.2 && saltPan(x, z))
					return new SurfaceGenerator.Surface(desert, roll < 12 ? DIORITE : CALCITE, CALCITE, 0, 0, 0, 0, 0, false);
				if (hot) {
					double wR = patches.method_15433(x / 160.0 + 57.1, z / 160.0 - 23.9);
					double red = redShare(x, z);
					// Red 0.3 and wR 0.5 give 0.3 + 0.5 * min(1.4, 0.84) = 0.72, so rolls below 72
					// get red sand.
					double sand = class_3532.method_15350(red + wR * Math.min(1.4, red * 2.8), 0.0, 1.0);
					class_2680 dune = roll < sand * 100.0 ? RED_SAND : SAND;
					return new SurfaceGenerator.Surface(desert, dune, dune == RED_SAND ? RED_SANDSTONE : SANDSTONE, 0, 0, 0, 0, 0, false);
				}
				if (dry && !cliff && steep <= 0.9) {
					double wiggleX = x / 380.0 + 0.8 * patches.method_15433(x / 900.0 - 2.1, z / 900.0 + 6.6);
					double wiggleZ = z / 380.0 + 0.8 * patches.method_15433(x / 900.0 + 9.4, z / 900.0 - 3.8);
					double bowl = 0.8 * patches.method_15433(wiggleX + 7.7, wiggleZ - 19.3)
						+ patches.method_15433(x / 60.0 - 3.9, z / 60.0 + 4.4) * 0.3;
					int grit = Math.floorMod(mix(x, 1463898952L, z), 100);
					// grit is 0..99 because floorMod keeps it non-negative. With bowl 0, grit
					// below 50 gives sand, 50..79 gravel and 80..99 coarse dirt; at bowl 0.5 the
					// sand bound clamps to 100, so all of it is sand.
					class_2680 dune = grit < class_3532.method_15350(50.0 + bowl * 120.0, 0.0, 100.0) ? SAND
						: grit < class_3532.method_15350(80.0 + bowl * 60.0, 0.0, 100.0) ? GRAVEL : COARSE_DIRT;
					return new SurfaceGenerator.Surface(temp < -3.0 && local.warmest() < 5.0 ? snowyPlains : desert,
						dune, dune == SAND ? SANDSTONE : STONE, 0, 0, 0, 0, 0, false);
				}
				if (local.warmest() < -6.0 && steep < 0.5 && patch > 0.1)
					return new SurfaceGenerator.Surface(snowySlopes, SNOW_BLOCK, STONE, 0, 0, 0, 0, 0, false);
				boolean poor = local.rain() < 600.0 || temp < 0.0;
				double vein = rockKind(x, z);
				// On gentle ground patch decides first and vein second; poor land lowers the stone
				// bound from 0.3 to 0.
				class_2680 scree = !cliff && !(steep > 0.7)
					? patch > 0.3 ? GRAVEL : patch < -0.3 ? ANDESITE
					: vein < (poor ? 0.0 : 0.3) ? STONE : vein < 0.6 ? GRAVEL : COARSE_DIRT
					: STONE;
				// Pale rock districts show diorite/andesite instead of stone
				if (scree == STONE && paleRock(x, z)) scree = vein < -0.1 ? DIORITE : ANDESITE;
				return new SurfaceGenerator.Surface(stonyPeaks, scree, STONE, 0, 0, 0, 0, 0, false);
			}
			case 70:
			{
				double face = surveySlope(x, z);
				// Faces above 1.6 are always bare, and faces between 1.3 and 1.6 are bare only
				// where patch exceeds 0.3. A NaN face counts as not steep.
				if (!(face > 1.6) && (!(face > 1.3) || !(patch > 0.3))) {
					// && binds before ||, so snow edges are looked for 6 away where patch < 0.1
					// and 16 away where patch < -0.3.
					if (patch < 0.1 && snowEdge(x, z, voxel, 6) || patch < -0.3 && snowEdge(x, z, voxel, 16))
						return covered(60, x, z, y, local, steep, roll, slope, voxel);
					// With warmest 2.0 and patch 0.6, the sum is 3.2 > 3.0, so the cap is ice.
					if (local.warmest() + 2.0 * patch > 3.0) {
						class_2680 ice = patch > 0.55 ? BLUE_ICE : patch > -0.4 ? PACKED_ICE : SNOW_BLOCK;
						return new SurfaceGenerator.Surface(frozenPeaks, ice, PACKED_ICE, 0, 0, 0, 0, 0, false);
					}
					class_2680 pack = steep < 0.5 && patch > 0.5 ? POWDER_SNOW : SNOW_BLOCK;
					return new SurfaceGenerator.Surface(steep > 0.75 ? frozenPeaks : snowySlopes, pack, PACKED_ICE, 0, 0, 0, 0, 0, false);
				}
				// Bare faces below y 662 are blue ice; higher faces are rock.
				if (y < 662) return new SurfaceGenerator.Surface(frozenPeaks, BLUE_ICE, PACKED_ICE, 0, 0, 0, 0, 0, false);
				return rock(x, z, roll);
			}
			case 90:
				if (temp < 0.0) return new SurfaceGenerator.Surface(snowyPlains, patch > 0.25 ? MOSS : GRASS, DIRT, 2, 10, 0, 300, 310, true);
				if (steep < 0.25 && pooled(x, z, voxel, 0.62, (px, pz) -> patches.method_15433(px / 40.0 - 17.3, pz / 40.0 + 5.9)
					+ patches.method_15433(px / 11.0 + 2.2, pz / 11.0 - 9.4) * 0.25)) return new SurfaceGenerator.Surface(swamp, POOL, MUD, 0, 0, 0, 0, 0, false);
				// Trees are 0 at y 65 or lower, 1 at 18 degrees or warmer and 3 below that; the
				// last flag is set only below 18.
				return new SurfaceGenerator.Surface(swamp, patch > 0.4 ? MUD : GRASS, DIRT, y <= 65 ? 0 : temp >= 18.0 ? 1 : 3, 0, 0, 520, 540,
						temp < 18.0);
			case 95:
				return y <= 74 && (mangroveClimate(local) || mangroveEcoregion(x, z)) ? new SurfaceGenerator.Surface(mangroveSwamp, MUD, MUD,
					45, 0, 0, 0, 0, false, SurfaceGenerator.Tree.MANGROVE) : covered(90, x, z, y, local, steep, roll, slope, voxel);
			case 100:
				// This code uses a -2 cutoff, not the -3 used by codes 20 and 30.
				if (!cliff && (rocky == null || !(temp < -2.0))) {
					if (moor) return moor(patch, roll, rocky);
					final class_2680 top = rocky != null ? rocky : patch > 0.2 ? MOSS : roll < 30 ? GRAVEL : GRASS;
					boolean still = temp < -2.0 && (local.warmest() < 2.0 || Math.abs(latitude(z)) > 55.0);
					// Grass and flower counts apply only on grass tops.
					return new SurfaceGenerator.Surface(still ? snowyPlains : meadow, top, DIRT, 0, 0, 0, top == GRASS ? 200 : 0, top == GRASS ? 230 : 0, false);
				}
				return rock();
			default:
				return null;
		}
	}
}

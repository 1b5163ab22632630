package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.globe.CanopySource;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;

import it.unimi.dsi.fastutil.HashCommon;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_6880;

public final class EarthGenerator extends SurfaceGenerator {

	private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
	private static final class_2680 PODZOL = class_2246.field_10520.method_9564();

	private static final class_2680[] BANDS = {
			EarthGenerator.TERRACOTTA, class_2246.field_10184.method_9564(), class_2246.field_10143.method_9564(),
			class_2246.field_10123.method_9564(), class_2246.field_10328.method_9564(),
			class_2246.field_10611.method_9564(), class_2246.field_10590.method_9564()
	};

	private final MercatorGrid grid;
	@Nullable private CanopySource canopy;
	/** Null on datasets without the maps; the old regions fill in then. */
	@Nullable private EarthMaps maps;
	private boolean realms;
	private final class_3541 patches;
	private final class_6880<class_1959> taiga;
	private final class_6880<class_1959> oldTaiga;
	private final class_6880<class_1959> forest;
	private final class_6880<class_1959> jungle;
	private final class_6880<class_1959> savanna;
	private final class_6880<class_1959> swamp;
	private final class_6880<class_1959> birchForest;
	private final class_6880<class_1959> sparseJungle;
	private final class_6880<class_1959> snowyTaiga;
	private final class_6880<class_1959> grove;
	private final class_6880<class_1959> darkForest;
	private final class_6880<class_1959> flowerForest;
	private final class_6880<class_1959> cherryGrove;
	private final class_6880<class_1959> bambooJungle;

	private record Local(ClimateZone zone, double temperature, double warmest, double rain, int koppen) {}

	// biome surfaces

	private final ConcurrentHashMap<Long, Boolean> glacierFed = new ConcurrentHashMap<>();

	private boolean mangroveEcoregion(int x, int z) {
		int eco = ecoregion(x, z);
		return eco != 0 && Ecoregions.get().biome(eco) == 14;
	}

	private boolean paleRock(int x, int z) {
		// && binds tighter, so glacier-fed ground counts even when no maps are loaded.
		return glacierFed(x, z) || maps != null && EarthMaps.granitic(rock(x, z));
	}

	// soils
	private boolean outback(int x, int z) {
		return maps == null ? OldRegions.outback(grid.geographic(x, z)) : redCountry(x, z);
	}

	private boolean redRock(int x, int z) {
		return maps == null ? OldRegions.redRock(grid.geographic(x, z)) : redCountry(x, z);
	}

	private double redness(int x, int z) {
		var p = grid.geographic(x, z);
		// Requires maps to be non-null. Callers only reach this when maps are loaded.
		return maps.red(p.latitude(), p.longitude());
	}

	private boolean redCountry(int x, int z) {
		double red = redness(x, z);
		// Redness below 0.3 is dropped before any noise is sampled.
		if (red < 0.3) return false;
		// The last term is jitter of up to 0.03 either way: hash bits 0 give -1 and 1023 give +1
		// before scaling.
		double field = red + 0.11 * patches.method_15433(x / 600.0 - 41.3, z / 600.0 + 12.9)
				+ 0.05 * patches.method_15433(x / 70.0 + 3.1, z / 70.0 - 27.4)
				+ ((mix(x, 5391684L, z) & 1023) / 511.5 - 1) * 0.03;
		return field > 0.55;
	}

	private double redShare(int x, int z) {
		if (maps == null) return OldRegions.redShare(grid.geographic(x, z));
		// This is a smoothstep of redness over 0.1..0.7, scaled to at most 0.85 and floored at
		// 0.03. Redness 0.4 gives t = 0.5 and a share of 0.425.
		double t = class_3532.method_15350((redness(x, z) - 0.1) / 0.6, 0, 1);
		return Math.max(0.03, 0.85 * t * t * (3 - 2 * t));
	}

	// woods
	private static final double WOODS_SPREAD = 4.2;
	private static final double NEAR_REACH = 3500;
	private static final double LANDING_REACH = 2300;
	private final ThreadLocal<double[]> forestMix = ThreadLocal.withInitial(() -> new double[2]);
	private SurfaceGenerator.Surface groves(double patch, int x, int z, Local local, SurfaceGenerator.Surface usual) {
		if (patch > 0.35) return new SurfaceGenerator.Surface(birchForest, GRASS, DIRT, 82, 0, 8, 90, 130, false);
		if (patch > 0.22) return new SurfaceGenerator.Surface(flowerForest, GRASS, DIRT, 45, 0, 1, 100, 320, false);
		if (patch < -0.45) return new SurfaceGenerator.Surface(darkForest, GRASS, DIRT, 92, 0, 1, 80, 100, false, SurfaceGenerator.Tree.DARK_OAK);
		// The patch and noise tests come before the climate and realm test.
		if (patch < 0 && patches.method_15433(x / 450.0 + 13.7, z / 450.0 - 71.3) > 0.6 && cherries(x, z, local))
			return new SurfaceGenerator.Surface(cherryGrove, GRASS, DIRT, 35, 0, 0, 200, 420, false, SurfaceGenerator.Tree.CHERRY);
		return usual;
	}

	private SurfaceGenerator.Surface bambooForest(double patch) {
		return new SurfaceGenerator.Surface(bambooJungle, patch < -0.6 ? PODZOL : GRASS, DIRT, 25, 0, 0, 160, 170, true, SurfaceGenerator.Tree.JUNGLE);
	}

	private double soilCarbon(int x, int z) {
		var p = grid.geographic(x, z);
		// Requires maps to be non-null. It is only called from the SUBARCTIC branch after that
		// check.
		return maps.carbon(p.latitude(), p.longitude());
	}

	private int realm(int x, int z) {
		int eco = ecoregion(x, z);
		return eco == 0 ? 0 : Ecoregions.get().realm(eco);
	}

	private boolean bamboo(int x, int z, Local local) {
		if (!realms) return OldRegions.bamboo(grid.geographic(x, z));
		int realm = realm(x, z);
		// && binds tighter than ||, so realm 4 always qualifies, while realm 3 also needs rain and
		// a warm summer.
		return realm == 4 || realm == 3
				&& local.rain() > 1000 && local.warmest() >= 24.5;
	}

	private boolean cherries(int x, int z, Local local) {
		if (!realms) return OldRegions.cherries(grid.geographic(x, z));
		boolean monsoon = switch (local.koppen()) {
			case 9, 18, 19 -> local.rain() > 1100 && local.warmest() >= 23.5;
			case 15, 16, 17, 26, 27, 28 -> true;
			default -> false;
		};
		// Realm is only looked up for monsoon codes.
		if (!monsoon) return false;
		int realm = realm(x, z);
		return realm == 3 || realm == 4;
	}

	private class_2680 band(int y) {
		// floorDiv makes the bands 3 blocks thick, also below zero. floorMod keeps the slot in
		// 0..99 when the hash is negative.
		int slot = Math.floorMod(mix(Math.floorDiv(y, 3), 1111576132L, 0L), 100);
		// The thresholds give the bands shares of 35, 20, 10, 10, 10, 8 and 7 percent, so
		// reordering BANDS changes which band is common.
		return BANDS[slot < 35 ? 0 : slot < 55 ? 1 : slot < 65 ? 2 : slot < 75 ? 3 : slot < 85 ? 4 : slot < 93 ? 5 : 6];
	}

	@Override protected boolean cacti(int x, int z) {
		if (!realms) return OldRegions.americas(grid.geographic(x, z));
		int realm = realm(x, z);
		return realm == 1 || realm == 2;
	}

	private final RecentCache<Byte> canopyColumns = new RecentCache<>(1 << 16);

	private final RecentCache<Boolean> giantCells = new RecentCache<>(1 << 14);

	private final RecentCache<Byte> groveColumns = new RecentCache<>(1 << 16);

	private final RecentCache<Byte> standColumns = new RecentCache<>(1 << 16);

	private int canopyColumn(int cx, int cz) {
		// The cz bits are masked so a negative cz does not sign-extend over cx. The packed pair is
		// mixed before it is used as the cache key.
		long key = HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
		var known = canopyColumns.get(key);
		if (known == null) {
			// Each column is sampled at its centre block.
			var p = grid.geographic((cx << 4) + 8, (cz << 4) + 8);
			int metres = canopy.metres(p.latitude(), p.longitude(), 1);
			// Stored as metres plus one, capped at 126, so a byte fits it and 0 stands for no
			// canopy; 200 metres is stored as 127 and read back as 126.
			known = (byte) (metres < 0 ? 0 : Math.min(126, metres) + 1);
			canopyColumns.put(key, known);
		}
		// Subtracting the offset turns the no-canopy marker back into -1.
		return known - 1;
	}

	private int standColumn(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
		var known = standColumns.get(key);
		if (known == null) {
			int tallest = -1;
			for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++)
				tallest = Math.max(tallest, canopyColumn(cx + i, cz + j));
			// The maximum plus one lies in 0..127; 0 means none of the nine columns has canopy.
			known = (byte) (tallest + 1);
			standColumns.put(key, known);
		}
		return known - 1;
	}

	/**
	 * The tallest canopy of the neighbouring columns, blended between column centres;
	 * -1 where too few of them are known.
	 */
	private double stand(int x, int z) {
		// Shifting by 8 puts column centres on whole steps, and >> floors for negative
		// coordinates. For example, x = 24 gives ix = 1 and tx = 0, which is exactly that column's
		// centre.
		int ix = (x - 8) >> 4;
		int iz = (z - 8) >> 4;
		double tx = (x - 8 - (ix << 4)) / 16.0, tz = (z - 8 - (iz << 4)) / 16.0;
		double sum = 0, weight = 0;
		for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
			int metres = standColumn(ix + i, iz + j);
			if (metres < 0) continue;
			double w = (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - tz : tz);
			sum += metres * w;
			weight += w;
		}
		// The four weights add up to 1, so columns with canopy must carry at least a quarter of
		// the blend; otherwise the result is -1.
		return weight < 0.25 ? -1 : sum / weight;
	}

	@Override protected boolean cappedCrowns() { return canopy != null; }

	/**
	 * A stand of -1 rounds back to -1.
	 */
	@Override protected int canopy(int x, int z) { return canopy == null ? -1 : (int) Math.round(stand(x, z)); }

	// coniferous forests the canopy maps as tall

	private boolean oldGrowth(int x, int z) {
		if (canopy == null) return false;
		if (!coniferCountry(x, z)) return false;
		// Uses sway channels 2 and 3, so this offset differs from the one sequoias uses.
		return stand(x + sway(x, z, 2), z + sway(x, z, 3)) >= 33;
	}

	@Override protected int giantForm(int x, int z) {
		if (canopy == null) return -1;
		var local = local(x, z, surfaceY(x, z));
		// Returns -1 without canopy data, 0 where climate is unknown or rain is under 1500, 1 for
		// warmer ground and 2 for cooler.
		if (local == null || local.rain() < 1500) return 0;
		return local.temperature() >= 10.5 ? 1 : 2;
	}

	@Override protected boolean giants(int x, int z) {
		if (canopy == null) return OldRegions.sequoiaBelt(grid.geographic(x, z));
		// Cells are 256 blocks wide; >> floors negative coordinates, so cells do not straddle
		// zero.
		int gx = x >> 8, gz = z >> 8;
		long key = HashCommon.mix((long) gx << 32 | gz & 0xFFFFFFFFL);
		var known = giantCells.get(key);
		if (known == null) {
			known = giantCell(gx, gz);
			giantCells.put(key, known);
		}
		return known;
	}

	/** Whether a 256-block cell touches conifer ecoregions and has a column of 45 metres or more nearby. */
	private boolean giantCell(int gx, int gz) {
		int x0 = gx << 8, z0 = gz << 8;
		int half = 128;
		boolean conifers = false;
		// Samples the cell at offsets 0, 128 and 256, so the far edge belongs to the next cell. It
		// stops at the first conifer hit.
		for (int j = 0; j <= 2 && !conifers; j++) for (int i = 0; i <= 2 && !conifers; i++)
			conifers = coniferCountry(x0 + i * half, z0 + j * half);
		if (!conifers) return false;
		final int columns = 16;
		int cx0 = x0 >> 4, cz0 = z0 >> 4;
		// The window is 16 columns plus 9 on each side, 34 by 34. This leaves room for the swayed
		// and 9 by 9 grove lookups near the cell edge.
		for (int j = -9; j < columns + 9; j++) for (int i = -9; i < columns + 9; i++)
			if (canopyColumn(cx0 + i, cz0 + j) >= 45) return true;
		return false;
	}

	/** Coniferous forest ecoregions. */
	private boolean coniferCountry(int x, int z) {
		int eco = ecoregion(x, z);
		return eco != 0 && Ecoregions.get().biome(eco) == 5;
	}

	private boolean sequoias(int x, int z, int y) {
		if (canopy == null)
			return OldRegions.grove(grid.geographic(x, z), y - 62);
		if (!giants(x, z) || !coniferCountry(x, z)) return false;
		int wx = x + sway(x, z, 0);
		int wz = z + sway(x, z, 1);
		// Both offsets are taken from the unshifted position, so x and z are only overwritten
		// after wz is computed.
		x = wx;
		z = wz;
		int ix = (x - 8) >> 4;
		int iz = (z - 8) >> 4;
		double tx = (x - 8 - (ix << 4)) / 16.0, tz = (z - 8 - (iz << 4)) / 16.0;
		double north = groveColumn(ix, iz) * (1 - tx) + groveColumn(ix + 1, iz) * tx;
		double south = groveColumn(ix, iz + 1) * (1 - tx) + groveColumn(ix + 1, iz + 1) * tx;
		// True where the blended count reaches 5 of the 81 surrounding columns at 45 metres or
		// more.
		return north * (1 - tz) + south * tz >= 5;
	}

	/** Noise offset: a broad swing plus a finer wobble. */
	private int sway(int x, int z, int which) {
		return (int) Math.round(36 * patches.method_15433(x / 260.0 + 51.3 + which * 19.1, z / 260.0 - 77.9 - which * 7.3)
				+ 12 * patches.method_15433(x / 70.0 - 3.7 - which * 11.9, z / 70.0 + 9.2 + which * 23.3));
	}

	/** How many of the 81 columns around reach a canopy of 45 metres. */
	private int groveColumn(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
		var known = groveColumns.get(key);
		if (known == null) {
			int count = 0;
			for (int j = -4; j <= 4; j++) for (int i = -4; i <= 4; i++)
				if (canopyColumn(cx + i, cz + j) >= 45) count++;
			// A count is at most 81, so it fits a byte.
			known = (byte) count;
			groveColumns.put(key, known);
		}
		return known;
	}

	/**
	 * Checks run in priority order: sequoias, then old growth, then typed surfaces, then the
	 * climate zone.
	 */
	private SurfaceGenerator.Surface forest(Local local, double patch, int x, int z, int y) {
		if (sequoias(x, z, y)) {
			return new SurfaceGenerator.Surface(oldTaiga, patch > -0.2 ? PODZOL : GRASS, DIRT, 70, 7, 0, 90, 100, true, SurfaceGenerator.Tree.SEQUOIA);
		}
		// Old-growth taiga is kept out of tropical zones even under tall conifer canopy.
		if (oldGrowth(x, z) && local.zone() != ClimateZone.RAINFOREST && local.zone() != ClimateZone.TROPICAL_DRY)
			return new SurfaceGenerator.Surface(oldTaiga, patch > 0.3 ? PODZOL : GRASS, DIRT, 80, 8, 0, 110, 120, true);
		double t = local.temperature();
		var typed = typed(local, patch, x, z);
		if (typed != null) return typed;
		if (local.zone() == ClimateZone.RAINFOREST || local.zone() == ClimateZone.TROPICAL_DRY) {
			int eco = ecoregion(x, z);
			int biome = eco == 0 ? 0 : Ecoregions.get().biome(eco);
			if (biome == 9) return new SurfaceGenerator.Surface(swamp, GRASS, DIRT, 40, 0, 0, 260, 280, false);
			if (biome == 4 || biome == 5 || biome == 8)
				return new SurfaceGenerator.Surface(forest, GRASS, DIRT, 70, 4, 0, 180, 200, false);
		}
		return switch (local.zone()) {
			case HOT_DESERT, HOT_STEPPE -> new SurfaceGenerator.Surface(savanna, GRASS, DIRT, 30, 0, 0, 260, 270, false, SurfaceGenerator.Tree.ACACIA);
			case COLD_DESERT, COLD_STEPPE -> t < 6
					? new SurfaceGenerator.Surface(taiga, GRASS, DIRT, 45, 10, 0, 200, 210, false)
					: new SurfaceGenerator.Surface(savanna, GRASS, DIRT, 30, 4, 0, 260, 270, false);
			case TROPICAL_DRY -> local.rain() > 1800
					? new SurfaceGenerator.Surface(sparseJungle, GRASS, DIRT, 70, 0, 0, 150, 160, true, SurfaceGenerator.Tree.JUNGLE)
					: local.rain() > 1000
						? new SurfaceGenerator.Surface(sparseJungle, GRASS, DIRT, 10, 0, 0, 300, 320, false, SurfaceGenerator.Tree.JUNGLE)
						: new SurfaceGenerator.Surface(savanna, GRASS, DIRT, 35, 0, 0, 300, 310, false, SurfaceGenerator.Tree.ACACIA);
			case MEDITERRANEAN -> t < 12
					? new SurfaceGenerator.Surface(local.rain() > 900 ? oldTaiga : taiga, local.rain() > 900 && patch > 0.3 ? PODZOL : GRASS, DIRT, 80, 8, 0, 110, 120, true)
					: parched(local)
						? new SurfaceGenerator.Surface(forest, patch > 0.3 ? COARSE_DIRT : GRASS, DIRT, 55, 1, 0, 140, 170, false)
						: new SurfaceGenerator.Surface(forest, GRASS, DIRT, 70, 1, 0, 140, 170, false);
			case TUNDRA, ICE -> new SurfaceGenerator.Surface(t < -5 ? snowyTaiga : grove, GRASS, DIRT, 30, 10, 0, 60, 70, false);
			case RAINFOREST -> patch < -0.5 && bamboo(x, z, local)
					? bambooForest(patch)
					: new SurfaceGenerator.Surface(jungle, GRASS, DIRT, 90, 0, 0, 160, 170, true, SurfaceGenerator.Tree.JUNGLE);
			case SUBPOLAR_OCEANIC -> new SurfaceGenerator.Surface(taiga, GRASS, DIRT, 70, 10, 0, 110, 120, true);
			case SUBARCTIC -> {
				if (t < -10) yield new SurfaceGenerator.Surface(snowyTaiga, GRASS, DIRT, 65, 10, 0, 90, 100, true);
				// Higher soil carbon lowers the podzol threshold. Carbon 0.5 keeps 0.45, and
				// carbon 1.0 gives 0.1.
				double podzol = maps == null ? 0.45 : 0.45 - (soilCarbon(x, z) - 0.5) * 0.7;
				yield new SurfaceGenerator.Surface(patch > podzol && local.rain() > 500 ? oldTaiga : taiga,
						patch > podzol ? PODZOL : GRASS, DIRT, 75, 9, 1, 110, 120, true);
			}
			case CONTINENTAL -> t > 7
					? groves(patch, x, z, local, new SurfaceGenerator.Surface(forest, GRASS, DIRT, 85, 0, 2, 90, 130, false))
					: patch > 0.25 ? new SurfaceGenerator.Surface(birchForest, GRASS, DIRT, 82, 1, 8, 90, 130, false)
						: patch < -0.25 ? new SurfaceGenerator.Surface(taiga, GRASS, DIRT, 82, 10, 0, 110, 120, true)
						: new SurfaceGenerator.Surface(forest, GRASS, DIRT, 82, 5, 2, 90, 120, true);
			// This needs a lower patch than the rainforest's -0.5, so bamboo is rarer here.
			case SUBTROPICAL -> patch < -0.62 && bamboo(x, z, local)
					? bambooForest(patch)
					: t > 20 && tropicalForest(x, z)
						? patch < 0
							? new SurfaceGenerator.Surface(darkForest, GRASS, DIRT, 90, 0, 0, 80, 100, false, SurfaceGenerator.Tree.DARK_OAK)
							: new SurfaceGenerator.Surface(forest, GRASS, DIRT, 88, 0, 0, 100, 130, true)
						: t > 20
							? new SurfaceGenerator.Surface(forest, GRASS, DIRT, 70, 4, 0, 180, 200, false)
							: groves(patch, x, z, local, new SurfaceGenerator.Surface(forest, GRASS, DIRT, 85, 0, 1, 100, 130, false));
			case OCEANIC -> groves(patch, x, z, local, new SurfaceGenerator.Surface(forest, GRASS, DIRT, 82, t < 8 ? 3 : 0, 2, 90, 130, true));
		};
	}
}

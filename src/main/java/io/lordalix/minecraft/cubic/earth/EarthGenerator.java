package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.BareEarth;
import io.lordalix.geography.globe.CanopySource;
import io.lordalix.geography.globe.ClimateSource;
import io.lordalix.geography.globe.CopernicusFill;
import io.lordalix.geography.globe.Dgm5Elevation;
import io.lordalix.geography.globe.EstonianRivers;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.GsiElevation;
import io.lordalix.geography.globe.HrdemElevation;
import io.lordalix.geography.globe.IgnElevation;
import io.lordalix.geography.globe.ImagerySource;
import io.lordalix.geography.globe.MemoryPressure;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.RemaElevation;
import io.lordalix.geography.globe.RiverMap;
import io.lordalix.geography.globe.TerrariumTileSource;
import io.lordalix.geography.globe.UsgsElevation;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.far.Far;
import io.lordalix.minecraft.cubic.gen.Strata;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;
import io.lordalix.minecraft.cubic.gen.Towers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.DoubleBinaryOperator;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_3541;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_5820;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Surface generator that builds the world from real elevation tiles on a Mercator grid. Land cover
 * gates imagery, rivers, bare earth, canopy, maps, realms and forest types: each stays off when
 * cover is null.
 */
public final class EarthGenerator extends SurfaceGenerator {
	public static final String ID = "earth-v1";

	/** Sea level, in blocks. */
	public static final int SEA = 62;
	/** Broken soil mixed into steep grassland. */
	private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
	/** Desert rock and desert subsoil. */
	private static final class_2680 SANDSTONE = class_2246.field_9979.method_9564();
	private static final class_2680 PACKED_ICE = class_2246.field_10225.method_9564();
	private static final class_2680 BLUE_ICE = class_2246.field_10384.method_9564();
	/** One of the deeper lake floors. */
	private static final class_2680 CLAY = class_2246.field_10460.method_9564();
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
	private static final class_2680 LIGHT_GRAY_TERRACOTTA = class_2246.field_10590.method_9564();
	private static final class_2680[] BANDS = {
			TERRACOTTA, class_2246.field_10184.method_9564(),
			class_2246.field_10143.method_9564(), class_2246.field_10123.method_9564(),
			class_2246.field_10328.method_9564(), class_2246.field_10611.method_9564(),
			class_2246.field_10590.method_9564()};
	private final EarthSettings settings;
	/** Maps block coordinates to Web Mercator pixels and back. */
	private final MercatorGrid grid;
	/** The elevation tiles the global elevation planes are read from. */
	private final TerrariumTileSource tiles;
	private final GlobalElevation.Tiles ground;
	/**
	 * Both arrays are indexed by zoom. Only slots 9 to 15 are filled, and zoom() clamps to that
	 * range, so lookups never reach a null slot.
	 */
	private final GlobalElevation[] elevation = new GlobalElevation[16];
	private final GlobalElevation[] plain = new GlobalElevation[16];

	private static final int PLAIN_VOXEL = 16;
	private final GlobalElevation bathymetry;
	private final Strata strata;
	private final Towers towers;
	/** Land cover, or null when there is none. */
	@Nullable private final WorldCoverSource cover;
	/** Climate, or null when there is none. */
	@Nullable private final ClimateSource climate;
	@Nullable private final ImagerySource imagery;
	@Nullable private final ImageryGround imageryGround;
	/** River geometry, or null. */
	@Nullable private final RiverMap rivers;
	private boolean surveyedRivers;
	// Tree canopy height and the forest-type composition; either may be absent.
	@Nullable
	private CanopySource canopy;
	/** Null on datasets without the maps; the old regions fill in then. */
	@Nullable
	private EarthMaps maps;
	private boolean realms;
	@Nullable
	private ForestTypes forestTypes;

	// Noise fields for the ground detail, the crags and the cliff edge warp.
	private final class_3541 relief;
	private final class_3541 crags;
	/** The wetness field, split into broad and local layers. */
	private final class_3541 wetBroad;
	private final class_3541 wetLocal;
	private final class_3541 warmth;
	/** Smooth domain-warp sources, for block-scale shaping of the cover. */
	private final class_3541 warpX;
	private final class_3541 warpZ;
	private final class_3541 patches; // dither and edge patches
	private final class_6880<class_1959> ocean;
	private final class_6880<class_1959> deepOcean;
	private final class_6880<class_1959> coldOcean;
	private final class_6880<class_1959> deepColdOcean;
	private final class_6880<class_1959> frozenOcean;
	private final class_6880<class_1959> lukewarmOcean;
	private final class_6880<class_1959> deepLukewarmOcean;
	private final class_6880<class_1959> warmOcean;
	private final class_6880<class_1959> beach;
	private final class_6880<class_1959> snowyBeach;
	private final class_6880<class_1959> stonyShore;
	private final class_6880<class_1959> snowySlopes;
	private final class_6880<class_1959> frozenPeaks;
	private final class_6880<class_1959> stonyPeaks;
	private final class_6880<class_1959> meadow;
	private final class_6880<class_1959> taiga;
	private final class_6880<class_1959> oldTaiga;
	private final class_6880<class_1959> forest;
	private final class_6880<class_1959> plains;
	private final class_6880<class_1959> jungle;
	private final class_6880<class_1959> desert;
	private final class_6880<class_1959> savanna;
	private final class_6880<class_1959> river;
	private final class_6880<class_1959> frozenRiver;
	private final class_6880<class_1959> swamp;
	private final class_6880<class_1959> mangroveSwamp;
	private final class_6880<class_1959> snowyPlains;
	private final class_6880<class_1959> birchForest;
	private final class_6880<class_1959> badlands;
	private final class_6880<class_1959> sparseJungle;
	private final class_6880<class_1959> windsweptSavanna;
	private final class_6880<class_1959> snowyTaiga;
	private final class_6880<class_1959> grove;
	private final class_6880<class_1959> darkForest;
	private final class_6880<class_1959> flowerForest;
	private final class_6880<class_1959> cherryGrove;
	private final class_6880<class_1959> bambooJungle;
	private final class_6880<class_1959> sunflowerPlains;
	private final class_6880<class_1959> windsweptHills;
	private final class_6880<class_1959> glacialLake;
	/**
	 * Built lazily by roughMetres. Threads that race may each build one, and whichever instance a
	 * thread reads is used.
	 */
	private volatile GlobalElevation rough;
	private static final int FAR_ZOOM = 11;
	private static final int TOWER_ZOOM = 13;
	private static final int COARSEST_ZOOM = 9;

	/**
	 * Bundles the random and the five noises so they exist before the super call, which receives
	 * the same random.
	 */
	private record Noises(class_5819 random, class_3541[] noise) {
		static Noises of(long seed) {
			// The XOR constant differs from the one used for the generator's own random, so the
			// two streams stay apart for the same seed.
			class_5819 random = new class_5820(seed ^ 0x45415254485631L);
			var noise = new class_3541[5];
			for (int i = 0; i < noise.length; i++)
				noise[i] = new class_3541(random);
			return new Noises(random, noise);
		}
	}

	public EarthGenerator(long seed, class_2378<class_1959> biomes, EarthSettings settings,
						  TerrariumTileSource tiles, @Nullable WorldCoverSource cover,
						  @Nullable ClimateSource climate, @Nullable ImagerySource imagery) {
		this(seed, biomes, settings, tiles, cover, climate, imagery, null);
	}

	public EarthGenerator(long seed, class_2378<class_1959> biomes, EarthSettings settings,
						  TerrariumTileSource tiles, @Nullable WorldCoverSource cover,
						  @Nullable ClimateSource climate, @Nullable ImagerySource imagery,
						  @Nullable RiverMap rivers) {
		this(seed, biomes, settings, tiles, cover, climate, imagery, rivers, null);
	}

	public EarthGenerator(long seed, class_2378<class_1959> biomes, EarthSettings settings,
						  TerrariumTileSource tiles, @Nullable WorldCoverSource cover,
						  @Nullable ClimateSource climate, @Nullable ImagerySource imagery,
						  @Nullable RiverMap rivers, @Nullable BareEarth bareEarth) {
		// Noises are built here because Java runs no statements before super, and the private
		// constructor needs them for both super and the fields.
		this(seed, biomes, settings, tiles, cover, climate, imagery, rivers, bareEarth, Noises.of(seed));
	}

	private EarthGenerator(long seed, class_2378<class_1959> biomes, EarthSettings settings,
						   TerrariumTileSource tiles, @Nullable WorldCoverSource cover,
						   @Nullable ClimateSource climate, @Nullable ImagerySource imagery,
						   @Nullable RiverMap rivers, @Nullable BareEarth bareEarth, Noises noises) {
		super(seed, biomes, noises.random);
		this.settings = settings;
		this.grid = new MercatorGrid(settings.metresPerBlock());
		this.tiles = tiles;
		// Bare earth only where land cover is present.
		this.ground = bareEarth != null && cover != null ? bareEarth : tiles::tile;
		this.cover = cover;
		this.climate = climate;
		// Imagery is only used together with land cover.
		this.imagery = cover == null ? null : imagery;
		this.imageryGround = this.imagery == null ? null : new ImageryGround(this.imagery, grid, seed);
		// Rivers are only used together with land cover.
		this.rivers = cover == null ? null : rivers;
		// The order of these three constructions fixes what each noise draws from this random.
		class_5819 own = new class_5820(seed ^ 0x434f564552L);
		this.warpX = new class_3541(own);
		this.warpZ = new class_3541(own);
		this.patches = new class_3541(own);

		// When ground is not bare earth, plain reuses the same instances. Otherwise plain always
		// reads the raw tiles, so distant rings skip the bare-earth layer.
		for (int zoom = 9; zoom <= 15; zoom++) {
			elevation[zoom] = new GlobalElevation(grid, ground, zoom);
			plain[zoom] = ground instanceof BareEarth
					? new GlobalElevation(grid, tiles::tile, zoom)
					: elevation[zoom];
		}
		// Bathymetry is always read at zoom 10, whatever the view distance.
		this.bathymetry = new GlobalElevation(grid, ground, 10);
		var n = noises.noise;
		this.relief = n[0];
		this.crags = n[1];
		this.wetBroad = n[2];
		this.wetLocal = n[3];
		this.warmth = n[4];
		this.ocean = holder(biomes, class_1972.field_9423);
		this.deepOcean = holder(biomes, class_1972.field_9446);
		this.coldOcean = holder(biomes, class_1972.field_9467);
		this.deepColdOcean = holder(biomes, class_1972.field_9470);
		this.frozenOcean = holder(biomes, class_1972.field_9435);
		this.lukewarmOcean = holder(biomes, class_1972.field_9441);
		this.deepLukewarmOcean = holder(biomes, class_1972.field_9439);
		this.warmOcean = holder(biomes, class_1972.field_9408);
		this.beach = holder(biomes, class_1972.field_9434);
		this.snowyBeach = holder(biomes, class_1972.field_9478);
		this.stonyShore = holder(biomes, class_1972.field_9419);
		this.snowySlopes = holder(biomes, class_1972.field_34472);
		this.frozenPeaks = holder(biomes, class_1972.field_35115);
		this.stonyPeaks = holder(biomes, class_1972.field_34475);
		this.meadow = holder(biomes, class_1972.field_34470);
		this.taiga = holder(biomes, class_1972.field_9420);
		this.oldTaiga = holder(biomes, class_1972.field_35113);
		this.forest = holder(biomes, class_1972.field_9409);
		this.plains = holder(biomes, class_1972.field_9451);
		this.jungle = holder(biomes, class_1972.field_9417);
		this.desert = holder(biomes, class_1972.field_9424);
		this.savanna = holder(biomes, class_1972.field_9449);
		this.river = holder(biomes, class_1972.field_9438);
		this.frozenRiver = holder(biomes, class_1972.field_9463);
		this.swamp = holder(biomes, class_1972.field_9471);
		this.mangroveSwamp = holder(biomes, class_1972.field_38748);
		this.snowyPlains = holder(biomes, class_1972.field_35117);
		this.birchForest = holder(biomes, class_1972.field_9412);
		this.badlands = holder(biomes, class_1972.field_9415);
		this.sparseJungle = holder(biomes, class_1972.field_35118);
		this.windsweptSavanna = holder(biomes, class_1972.field_35114);
		this.snowyTaiga = holder(biomes, class_1972.field_9454);
		this.grove = holder(biomes, class_1972.field_34471);
		this.windsweptHills = holder(biomes, class_1972.field_35116);
		this.darkForest = holder(biomes, class_1972.field_9475);
		this.flowerForest = holder(biomes, class_1972.field_9414);
		this.cherryGrove = holder(biomes, class_1972.field_42720);
		this.bambooJungle = holder(biomes, class_1972.field_9440);
		this.sunflowerPlains = holder(biomes, class_1972.field_9455);
		this.glacialLake = holder(biomes,
				class_5321.method_29179(class_7924.field_41236, class_2960.method_60655("lordalix", "glacial_lake")));

		this.strata = new Strata(seed, new Strata.Globe() {
			@Override
			public double metres(double x, double z) {
				// Strata read the plain elevation at zoom 11, so bare earth never shapes the rock
				// layers.
				return plain[11].metres(x, z);
			}

			@Override
			public double metresPerBlock(double z) {
				return grid.groundMetresPerBlock(z);
			}

			@Override
			public boolean arid(double x, double z) {
				if (climate == null) return false;
				GeoPoint p = grid.geographic(x, z);
				// The negated test also rejects NaN latitudes, which a plain "> 90" check would
				// let through.
				if (!(Math.abs(p.latitude()) <= 90.0)) return false;
				var c = climate.at(p.latitude(), p.longitude(), 0.0);
				if (c == null) return false;
				ClimateZone zone = ClimateZone.of(c.koppen(), c.meanTemperature(), c.warmestQuarter());
				return zone == ClimateZone.HOT_DESERT || zone == ClimateZone.COLD_DESERT
						|| zone == ClimateZone.HOT_STEPPE || zone == ClimateZone.COLD_STEPPE;
			}
		}, badlands);
		this.towers = new Towers(seed, new Towers.Globe() {
			@Override
			public double metres(double x, double z) {
				// Towers read the plain elevation at zoom 13.
				return plain[13].metres(x, z);
			}

			@Override
			public double metresPerBlock(double z) {
				return grid.groundMetresPerBlock(z);
			}
		});
	}

	@Override
	protected Strata.Layers layers(int x, int z) {
		return strata.layers(x, z, 62.5);
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public int seaLevel() {
		return SEA;
	}

	@Override
	protected int shoreLevel() {
		return SEA;
	}

	@Override
	protected boolean emeralds(int maxGround) {
		return maxGround > 1862;
	}

	/** Whether it is colder than -3 degrees here. */
	@Override
	public boolean barren(int x, int z, int y) {
		return (cover == null ? temperature(x, z, y) : local(x, z, y).temperature()) < -3;
	}

	public EarthSettings settings() {
		return settings;
	}

	public MercatorGrid grid() {
		return grid;
	}

	/** Credits the surveyed watercourses; only takes effect when rivers are present. */
	public void enableSurveyedRivers() {
		this.surveyedRivers = rivers != null;
	}

	/** The block under the configured home coordinates. */
	@Override
	public int[] arrival() {
		var home = new GeoPoint(settings.latitude(), settings.longitude());
		// Floor, not a cast, so negative coordinates round down. For example, -0.5 becomes block
		// -1, not 0.
		return new int[] {class_3532.method_15357(grid.blockX(home)),
				class_3532.method_15357(grid.blockZ(home))};
	}

	/** A coarse (zoom 6) height of anywhere on Earth, in metres. */
	public double roughMetres(double latitude, double longitude) {
		var dem = rough;
		// Zoom 6 lies outside the 9 to 15 range of the per-zoom arrays, so this separate instance
		// reads the raw tiles.
		if (dem == null) rough = dem = new GlobalElevation(grid, tiles::tile, 6);
		var p = new GeoPoint(latitude, longitude);
		return dem.metres(grid.blockX(p), grid.blockZ(p));
	}

	/** The block under real coordinates, whether or not anything stands there. */
	public int[] block(double latitude, double longitude) {
		var p = new GeoPoint(latitude, longitude);
		return new int[] {class_3532.method_15357(grid.blockX(p)),
				class_3532.method_15357(grid.blockZ(p))};
	}

	/** Attaches the optional data sources; all of them need land cover. */
	public void data(@Nullable CanopySource canopy, boolean maps, boolean realms) {
		this.canopy = cover == null ? null : canopy;
		this.maps = cover != null && maps ? EarthMaps.get() : null;
		this.realms = cover != null && realms && Ecoregions.get() != null;
	}

	/** Turns on forest types, when land cover is present. */
	public void enableForestTypes() {
		this.forestTypes = cover == null ? null : ForestTypes.get();
	}

	@Override
	public String place(int x, int z) {
		// The +0.5 reports the centre of the block rather than its corner.
		var p = grid.geographic(x + 0.5, z + 0.5);
		return String.format(Locale.ROOT, "%.5f, %.5f", p.latitude(), p.longitude());
	}

	@Override
	public String credits() {
		// Each part appears only for a source in use. Canopy, maps, forest types and surveyed
		// rivers are set after construction, so call data(), enableForestTypes() and
		// enableSurveyedRivers() before reading credits.
		return "Elevation: AWS Terrain Tiles (USGS 3DEP, SRTM, GMTED2010, ETOPO1 and others)"
				+ (tiles.layers().stream().anyMatch(l -> l instanceof CopernicusFill)
				? ", partly produced using Copernicus WorldDEM-30 \u00a9 DLR e.V. 2010-2014 and \u00a9 Airbus Defence and Space GmbH 2014-2018 provided under COPERNICUS by the European Union and ESA; all rights reserved" : "")
				+ (tiles.layers().stream().anyMatch(l -> l instanceof UsgsElevation)
				? ". United States: USGS 3D Elevation Program 1/3 arc-second DEM (public domain)" : "")
				+ (tiles.layers().stream().anyMatch(l -> l instanceof RemaElevation)
				? ". Antarctica: Reference Elevation Model of Antarctica (REMA) v2.0, Polar Geospatial Center, University of Minnesota (CC BY 4.0), with the EGM96 geoid (NGA); DEMs provided by the Byrd Polar and Climate Research Center and the Polar Geospatial Center under NSF-OPP awards 1043681, 1542736, 1543501, 1559691, 1810976, and 2129685" : "")
				+ (tiles.layers().stream().anyMatch(l -> l instanceof HrdemElevation)
				? ". Canada: High Resolution Digital Elevation Model (HRDEM), Natural Resources Canada; contains information licensed under the Open Government Licence - Canada" : "")
				+ (tiles.layers().stream().anyMatch(l -> l instanceof IgnElevation)
				? ". France: IGN RGE ALTI (Licence Ouverte / Etalab Open Licence 2.0)" : "")
				+ (tiles.layers().stream().anyMatch(l -> l instanceof GsiElevation)
				? ". Japan: source, Geospatial Information Authority of Japan (GSI) website, elevation tiles (Public Data License 1.0), processed by Earth Platform" : "")
				+ (tiles.layers().stream().anyMatch(l -> l instanceof Dgm5Elevation)
				? ". Helgoland: ATKIS DGM5, \u00a9GeoBasis-DE/LVermGeo SH/CC BY 4.0 (Quelle ver\u00e4ndert), resampled by Earth Platform" : "")
				+ (cover == null ? "" : ". Land cover: ESA WorldCover project 2021 / Contains modified Copernicus Sentinel data (2021) processed by ESA WorldCover consortium (CC BY 4.0)")
				+ (climate == null ? "" : ". Climate: CHELSA V2.1 climatologies 1981-2010, Karger et al. 2017, Scientific Data 4:170122 (CC0 1.0)")
				+ (imagery == null ? "" : ". Imagery: EOxCloudless - https://cloudless.eox.at by EOX IT Services GmbH (Contains modified Copernicus Sentinel data 2016)")
				+ (cover == null ? "" : ". Ecoregions: RESOLVE Ecoregions 2017, Dinerstein et al. 2017, BioScience 67:534-545 (CC BY 4.0)")
				+ (canopy == null ? "" : ". Canopy height: Meta and World Resources Institute, High Resolution Canopy Height Maps v2 (CC BY 4.0)")
				+ (maps == null ? "" : ". Rock: Global Lithological Map (Hartmann & Moosdorf 2012) via HydroATLAS v1.0, Linke et al. 2019 (CC BY 4.0). Ground colour: NASA Blue Marble: Next Generation, NASA Earth Observatory, served by NASA GIBS. Soil: ISRIC SoilGrids 2.0, Poggio et al. 2021 (CC BY 4.0)")
				+ (forestTypes == null ? "" : ". Forest types: Copernicus Global Land Service, Land Cover 100 m collection 3, epoch 2019, Buchhorn et al. 2020 (CC BY 4.0)")
				+ (rivers == null ? "" : ". Rivers: JRC Global Surface Water v1.4 (Source: EC JRC/Google; Pekel et al. 2016, Nature 540, 418-422), Copernicus Programme")
				+ (surveyedRivers ? ". Estonian Topographic Database (ETAK) watercourses, 2026-11-14, Republic of Estonia Land and Spatial Development Board" : "");
	}

	private int zoom(int level) {
		// This is log2 of the world width divided by the width of one 256-block tile scaled by
		// 2^level. With a width of 16,777,216 blocks, level 0 gives 65536, zoom 16, clamped to 15.
		// Level 3 gives 8192, zoom 13.
		double zoom = Math.log(grid.worldWidthBlocks() / (256.0 * (1 << level))) / Math.log(2);
		// The result is clamped to 9..15 so that it always indexes a filled slot in elevation and
		// plain.
		return Math.clamp(Math.round(zoom), 9, 15);
	}

	@Override
	protected void ground(int x, int z, int[] out) {
		farGround(0, x, z, out);
	}

	private GlobalElevation elevation(int zoom, int voxel) {
		// Voxels of 16 blocks or more, meaning level 4 and up, read the plain elevation.
		return voxel >= PLAIN_VOXEL ? plain[zoom] : elevation[zoom];
	}

	@Override
	protected void farGround(int level, int x, int z, int[] out) {
		var sample = new double[3];
		// Each ring reads the tile matched to its voxel size, coarsest at the horizon.
		var dem = elevation(zoom(Math.max(1, level)), 1 << level);
		// Samples at the centre of the column. The three-slot array is filled by sample and passed
		// on to place.
		double metres = dem.sample(x + 0.5, z + 0.5, sample);
		place(dem, x, z, metres, sample, 1 << level, out);
	}

	/** Far previews; off when the system property lordalix.far.previews is "false". */
	private static final boolean PREVIEWS = !"false".equals(System.getProperty("lordalix.far.previews"));
	/** The preview level this thread is sampling for, or 0 when it samples real ground. */
	private final ThreadLocal<int[]> previewing = ThreadLocal.withInitial(() -> new int[1]);

	private static final double PREVIEW_SEA = 1.5;
	private static final double PREVIEW_AROUND = 12288;
	private static final double PREVIEW_SURVEY = 3072;

	/** A direct-mapped per-thread table of land cover codes keyed by packed coordinates. */
	private static final class CoverMemo {
		final long[] keys = new long[4096];
		final int[] codes = new int[4096];

		CoverMemo() {
			// A key of -1 marks an empty slot.
			Arrays.fill(keys, -1L);
		}
	}

	private final ThreadLocal<CoverMemo> coverMemo = ThreadLocal.withInitial(CoverMemo::new);

	/** How many preview fetches run at once. */
	private static final int PREVIEW_FETCHES = 12;
	private static final int PREVIEW_DEPTH = 4;

	/** Sea cliffs are drawn only at voxels up to this size. */
	private static final int CLIFF_VOXEL = 8;
	private static final double CLIFF_SLOPE = 1.5;
	private static final double CLIFF_COVE = 7.0;
	private static final double CLIFF_REACH = 36.0;
	private static final int CLIFF_MARGIN = 48;
	private static final double CLIFF_FOOT = 3.0;
	/** Grid cells per side of one cached cliff tile. */
	private static final int CLIFF_TILE = 32;
	/** The finest spacing, in blocks, of the cliff grid. */
	private static final int CLIFF_SPACING = 4;
	private static final int CLIFF_LOOK = 96;
	private static final double SHARP_LOW = 20.0;
	private static final double SHARP_HIGH = 150.0;
	private static final double SHARP_FLAT = 0.5;

	// The planes of a cliff tile: distance to the foot, wetness of the foot, sharpening, top height.
	private static final int CLIFF_FOOT_D = 0;
	private static final int CLIFF_WET = 1;
	private static final int CLIFF_SHARP = 2;
	private static final int CLIFF_TOP = 3;
	private static final int CLIFF_PLANES = 4;

	private boolean quick() {
		// Level 0 is reserved for sampling real ground.
		return previewing.get()[0] != 0;
	}

	/** The elevation plane for a zoom, capped at the preview level's own zoom while previewing. */
	private GlobalElevation survey(int zoom) {
		int level = previewing.get()[0];
		// While previewing, no plane finer than the preview level's own zoom is read.
		return plain[level == 0 ? zoom : Math.min(zoom, zoom(level))];
	}

	@Override
	public boolean farPreviews(int level) {
		return PREVIEWS && cover != null && climate != null && level >= Far.PREVIEW_LEVEL && level <= 8;
	}

	@Override
	protected void previewing(int level) {
		previewing.get()[0] = level;
	}

	@Override
	protected void previewGround(int level, int x, int z, int[] out) {
		int voxel = 1 << level;
		double[] sample = new double[3];
		double metres = plain[zoom(level)].sample(x + 0.5, z + 0.5, sample);
		int code = cover(x, z, voxel);
		boolean water = code == 80;
		// Negated comparisons send a NaN sea fraction or NaN height to the land side. Land is any
		// column that is not mostly sea and is either covered by non-water land or at least 1.5 m
		// high.
		if (!(sample[2] > 0.5) && (code != 0 && !water || !(metres < 1.5))) {
			int y = class_3532.method_15357(62.5 + metres);
			if (water) {
				// Water cover gets a bed 4 blocks under its surface.
				out[0] = y - 4;
				out[1] = y;
				return;
			}
			out[0] = y;
			out[1] = Integer.MIN_VALUE;
			return;
		}
		// Sea ground stays at 58 or lower, at least 4 blocks under the water at 62. Positive
		// heights are dropped to 0 first.
		out[0] = Math.min(58, class_3532.method_15357(62.5 + Math.min(metres, 0.0)));
		out[1] = 62;
	}

	@Override
	protected SurfaceGenerator.Surface previewSurface(int level, int x, int z, int ground, int water, int slope) {
		return surface(x, z, ground, water, slope, 1 << level);
	}

	@Override
	public void preparePreview(int x, int z, int finest) {
		// This also guards the cover and climate prefetches below, because previews are off
		// whenever either source is null.
		if (!farPreviews(8)) {
			return;
		}
		record Tile(int zoom, int x, int y) {}

		List<Runnable> loads = new ArrayList<>();
		Set<Tile> asked = new HashSet<>();
		AtomicInteger failed = new AtomicInteger();
		AtomicReference<String> first = new AtomicReference<>();
		BiConsumer<String, RuntimeException> missed = (piece, failure) -> {
			failed.incrementAndGet();
			// Only the first failure's message is kept, even when several threads fail at once.
			first.compareAndSet(null, piece + ": " + failure.getMessage());
		};
		double outer = (double) (Far.outer() + 2) * Far.width(8);
		// The two coarsest levels load first, then the rest from fine to coarse.
		int[] levels = IntStream.rangeClosed(Math.max(finest, Far.PREVIEW_LEVEL), 8).boxed()
				.sorted(Comparator.comparingInt(l -> l >= 7 ? l - 100 : l))
				.mapToInt(Integer::intValue).toArray();
		for (int level : levels) {
			// Below level 8 the reach stops two widths past the next coarser level's hole, and
			// never beyond outer.
			double reach = level == 8 ? outer
					: Math.min(outer, (double) (Far.hole(level + 1) + 2) * Far.width(level + 1));
			for (int zoom : new int[]{zoom(level), Math.min(12, zoom(level)), Math.min(11, zoom(level))}) {
				int tilesAcross = 1 << zoom;
				// The coarser zooms 12 and 11 reach 3072 blocks further than the level's own zoom.
				// Repeats are dropped by the asked set.
				double far = zoom == zoom(level) ? reach : reach + 3072.0;
				int x0 = (int) Math.floor(grid.pixelX(x - far, zoom) / 256.0);
				int x1 = (int) Math.floor(grid.pixelX(x + far, zoom) / 256.0);
				int y0 = (int) Math.floor(grid.pixelY(z - far, zoom) / 256.0);
				int y1 = (int) Math.floor(grid.pixelY(z + far, zoom) / 256.0);
				// Rows are clamped to the map because Mercator rows do not wrap.
				for (int ty = Math.max(0, y0); ty <= Math.min(tilesAcross - 1, y1); ty++) {
					for (int tx = x0; tx <= x1; tx++) {
						// Columns wrap across the map edge. At zoom 9, tile -1 becomes 511.
						Tile tile = new Tile(zoom, Math.floorMod(tx, tilesAcross), ty);
						if (asked.add(tile)) {
							loads.add(() -> {
								try {
									tiles.tile(tile.zoom(), tile.x(), tile.y());
								} catch (RuntimeException failure) {
									missed.accept("elevation tile " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), failure);
								}
							});
						}
					}
				}
			}
			double around = reach + 12288.0;
			GeoPoint a = grid.geographic(x - around, z + around);
			GeoPoint b = grid.geographic(x + around, z - around);
			int overview = coverOverview(z, 1 << level);
			loads.add(() -> {
				try {
					cover.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), overview);
				} catch (RuntimeException failure) {
					missed.accept("land cover", failure);
				}
			});
		}
		// A wide ring of coarse elevation around everything else.
		int zoom = 9;
		int tilesAcross = 1 << zoom;
		double far = outer + 16384.0;
		int x0 = (int) Math.floor(grid.pixelX(x - far, zoom) / 256.0);
		int x1 = (int) Math.floor(grid.pixelX(x + far, zoom) / 256.0);
		int y0 = (int) Math.floor(grid.pixelY(z - far, zoom) / 256.0);
		int y1 = (int) Math.floor(grid.pixelY(z + far, zoom) / 256.0);
		for (int ty = Math.max(0, y0); ty <= Math.min(tilesAcross - 1, y1); ty++) {
			for (int tx = x0; tx <= x1; tx++) {
				Tile tile = new Tile(zoom, Math.floorMod(tx, tilesAcross), ty);
				if (asked.add(tile)) {
					loads.add(() -> {
						try {
							tiles.tile(tile.zoom(), tile.x(), tile.y());
						} catch (RuntimeException failure) {
							missed.accept("elevation tile " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), failure);
						}
					});
				}
			}
		}
		GeoPoint a = grid.geographic(x - outer, z + outer);
		GeoPoint b = grid.geographic(x + outer, z - outer);
		// Index 0 makes the climate load the first one submitted.
		loads.add(0, () -> {
			try {
				climate.prefetchCoarse(a.latitude(), a.longitude(), b.latitude(), b.longitude());
			} catch (RuntimeException failure) {
				missed.accept("climate", failure);
			}
		});
		// Closing the pool waits for every load to finish.
		try (ExecutorService pool = Executors.newFixedThreadPool(PREVIEW_FETCHES, Thread.ofVirtual().factory())) {
			for (Runnable load : loads) {
				pool.execute(load);
			}
		}
		// Failures are only logged, and the preview still goes ahead.
		if (failed.get() > 0) {
			LordaLixMod.LOGGER.warn("Could not prefetch {} of {} pieces of Earth data for the far stand-ins; they ask for them again (first: {})",
					failed.get(), loads.size(), first.get());
		}
	}

	private void place(GlobalElevation dem, int x, int z, double metres, double[] sample, int voxel, int[] out) {
		surveyed(dem, x, z, metres, sample, voxel, out);
	}

	/**
	 * Writes the ground height to {@code out[0]} and the water surface to {@code out[1]}
	 * ({@link Integer#MIN_VALUE} when dry).
	 */
	private void surveyed(GlobalElevation dem, int x, int z, double metres, double[] sample, int voxel, int[] out) {
		// A sea fraction above 0.5, or ground judged offshore, goes to the seabed branch at the
		// end.
		if (!(sample[2] > 0.5) && !offshore(x, z, metres, voxel)) {
			double steep = Math.min(2.5, Math.sqrt(sample[0] * sample[0] + sample[1] * sample[1]));
			CoverMemo memo = cover == null ? null : coverMemo.get();
			// A height of Integer.MIN_VALUE means no bridged surface was found, and the column
			// falls through to the checks below.
			if (voxel >= BRIDGE_VOXEL && cover != null && cover(memo, x, z, voxel) == 50) {
				int surface = bridged(dem, memo, x, z, voxel);
				if (surface != Integer.MIN_VALUE) {
					out[0] = surface - lakeDepth(x, z, voxel);
					out[1] = surface;
					return;
				}
			}
			if (cover != null && cover(memo, x, z, voxel) == 80) {
				if (seaWater(x, z, voxel) && seaGround(dem, x, z, metres, steep, voxel)) {
					out[0] = lagoonBed(x, z, metres, voxel);
					out[1] = 62;
					return;
				}
				// A raw cover code of 1000 marks a river, and it is used only when river geometry
				// exists.
				boolean river = rivers != null && rawCover(memo, x, z, voxel) == 1000;
				int surface = river ? riverSurface(x, z) : lakeSurface(dem, x, z, voxel);
				// Water sitting well below steep, rugged ground is not drawn as water.
				boolean shadow = steep > 0.7 && 62.5 + metres - surface > 4.0 && relief(x, z) > 100.0;
				if (!shadow && river && relief(x, z) > 100.0 && crest(x, z)) {
					shadow = true;
				}
				// Any one of these tests makes the water sea level at 62 over a lagoon bed.
				if (!shadow && (sample[2] > 0.02 && surface <= 62 || surface <= 64 && joinsOpenSea(x, z)
						|| Math.abs(surface - 62) <= 6 && besideSea(x, z) || surface <= 74 && seaWater(x, z, voxel)
						|| surface > 68 && besideSea(x, z) && seaBeside(x, z, voxel)
						&& seaGround(dem, x, z, metres, steep, voxel))) {
					out[0] = lagoonBed(x, z, metres, voxel);
					out[1] = 62;
					return;
				}
				if (!shadow && surface > 63 && voxel <= CLIFF_VOXEL) {
					seaCliff(dem, x, z, surface, voxel, out);
					// The cliff result is kept only if it made water or cut below the lake
					// surface. Otherwise the column is treated as an ordinary lake.
					if (out[1] != Integer.MIN_VALUE || out[0] < surface) {
						return;
					}
				}
				if (!shadow) {
					int depth = lakeDepth(x, z, voxel);
					if (surface <= 65) {
						depth = Math.min(depth, lowland(x, z));
					}
					int bed = surface - depth;
					int surveyedBed = class_3532.method_15357(62.5 + metres);
					// Where the surface is more than 4 above the surveyed ground, the bed never
					// rises above that ground. With surface 70, surveyed 60 and bed 67, the bed is
					// 60.
					out[0] = surface > surveyedBed + 4 ? Math.min(bed, surveyedBed) : bed;
					out[1] = surface;
					return;
				}
			}
			// Shadowed water columns reach this point and are built as land.
			metres = towers.shape(x, z, metres, voxel);
			// Amplitude is 0 at or below 0.5 m and full at 4.5 m, scaled by 0.6 to 5.1 with
			// steepness. At 2.5 m with steepness 1 it is 0.5 × 2.4 = 1.2.
			double amplitude = class_3532.method_15350((metres - 0.5) / 4.0, 0.0, 1.0) * (0.6 + 1.8 * steep);
			double detail = 0.0;
			if (voxel <= 8) {
				detail += fbm(relief, x / 27.0, z / 27.0, 3) * amplitude;
			}
			if (voxel <= 2) {
				detail += (0.5 - Math.abs(crags.method_15433(x / 9.0, z / 9.0))) * amplitude * 0.6
						* Math.min(1.0, steep);
			}
			Strata.Layers rock = strata.layers(x, z, 62.5);
			if (rock != null) {
				detail *= rock.calm(metres);
				metres = rock.terrace(metres);
			}
			int y = class_3532.method_15357(62.5 + metres + detail);
			// Ground with any sea fraction above 0.02 is not left below 62.
			if (sample[2] > 0.02 && y < 62) {
				y = 62;
			}
			if (cover != null) {
				double drowned = drownedLevel(x, z);
				if (!Double.isNaN(drowned)) {
					// A positive level floods the column. A negative one only lifts ground lying
					// up to 12 blocks below it.
					int level = class_3532.method_15357(62.5 + Math.abs(drowned));
					if (drowned > 0.0 && y < level) {
						out[0] = y;
						out[1] = level;
						return;
					}
					if (y < level && y >= level - 12) {
						y = level;
					}
				}
			}
			if (cover != null) {
				int shore = shore(dem, memo, x, z, voxel);
				// Ground is lifted to the shore if it lies within 12 blocks below it on strata, or
				// within 4 elsewhere.
				if (shore != Integer.MIN_VALUE && y < shore && y >= shore - (rock != null ? 12 : 4)) {
					y = shore;
				}
				if (y > 63 && speck(dem, x, z, metres, voxel) && !towers.covers(x, z)) {
					y = 63;
				}
				if (y > 62) {
					y = bank(dem, x, z, y, voxel);
				}
				if (y > 63 && voxel <= CLIFF_VOXEL) {
					// seaCliff writes both outputs itself.
					seaCliff(dem, x, z, y, voxel, out);
					return;
				}
			}
			out[0] = y;
			out[1] = Integer.MIN_VALUE;
			return;
		}
		boolean lagoon = sample[2] <= 0.5 && cover(x, z, voxel) == 80;
		out[0] = lagoon ? lagoonBed(x, z, metres, voxel) : seabed(x, z, metres, voxel);
		out[1] = 62;
	}

	/** Cuts a stepped cliff face down towards the sea where a cliff foot lies near. */
	private void seaCliff(GlobalElevation dem, int x, int z, int y, int voxel, int[] out) {
		out[0] = y;
		out[1] = Integer.MIN_VALUE;
		double[] cliff = new double[CLIFF_PLANES];
		if (!cliffAt(dem, x, z, voxel, cliff)) {
			return;
		}
		// Sharpening applies only below the plateau top.
		if (cliff[CLIFF_SHARP] > 0.0 && y < 62.0 + cliff[CLIFF_TOP]) {
			out[0] = y = sharpen(dem, x, z, y, cliff[CLIFF_SHARP], cliff[CLIFF_TOP]);
		}
		if (y <= 63) {
			return;
		}
		boolean wet = cliff[CLIFF_WET] >= 0.5;
		double d = cliff[CLIFF_FOOT_D];
		// A dry cliff foot stands 3 blocks above sea level.
		double foot = wet ? 0.0 : CLIFF_FOOT;
		double rise = y - 62 - foot;
		// This is a cheap bound using the base slope. A dry column at y 80 has rise 15, so columns
		// 17 or more blocks from the foot keep their height.
		if (d >= rise / CLIFF_SLOPE + CLIFF_COVE) {
			return;
		}
		// The rise / CLIFF_REACH term makes a tall face steeper. A rise of 108 gives a slope of at
		// least 3.
		double slope = Math.max(CLIFF_SLOPE + 2.5 * (1.0 + relief.method_15433(x / 83.0 + 17.3, z / 83.0 - 4.1)), rise / CLIFF_REACH);
		if (d >= rise / slope + CLIFF_COVE) {
			return;
		}
		double cove = CLIFF_COVE * (0.75 * crags.method_15433(x / 31.0 - 8.7, z / 31.0 + 3.1)
				+ 0.25 * crags.method_15433(x / 9.0 + 2.9, z / 9.0 - 6.3));
		// Steepness is 0 when the mean rise per block is 1.5 or less, and 1 at 3.5.
		double steepness = class_3532.method_15350((rise / (d + 1.0) - CLIFF_SLOPE) / 2.0, 0.0, 1.0);
		double face = slope * (d + steepness * cove);
		// A face reaching the full rise leaves the column above the cut unchanged.
		if (face >= rise) {
			return;
		}
		// Break the face into ledges.
		double ledge = 4.0 + 2.5 * (1.0 + relief.method_15433(x / 47.0 - 31.9, z / 47.0 + 12.7));
		double steps = face / ledge;
		double fraction = steps - Math.floor(steps);
		if (face > 0.0) {
			// Cubing the fraction keeps each ledge nearly flat and steepens it only near its back.
			// With ledge 5 and face 12, steps is 2.4 and face becomes 5 × (2 + 0.064) = 10.32.
			face = ledge * (Math.floor(steps) + fraction * fraction * fraction);
		}
		int top = class_3532.method_15357(62.0 + foot + face);
		if (!wet) {
			out[0] = Math.min(y, Math.max(top, class_3532.method_15357(62.0 + foot)));
		} else if (top < 62) {
			// A wet face that falls below sea level gets a bed no lower than 59 under water at 62.
			out[0] = Math.max(top, 59);
			out[1] = 62;
		} else {
			out[0] = Math.min(y, top);
		}
	}

	/** Pulls the height towards either the plateau top or the low ground, by {@code sharp}. */
	private int sharpen(GlobalElevation dem, int x, int z, int y, double sharp, double top) {
		double wx = x + 0.5 + 9.0 * warpX.method_15433(x / 43.0 + 11.7, z / 43.0 - 5.3)
				+ 2.5 * crags.method_15433(x / 7.0 + 5.1, z / 7.0 - 2.3);
		double wz = z + 0.5 + 9.0 * warpZ.method_15433(x / 43.0 + 11.7, z / 43.0 - 5.3)
				+ 2.5 * crags.method_15433(x / 7.0 - 9.4, z / 7.0 + 1.7);
		double here = dem.metres(wx, wz);
		double t = here / top;
		double edge = 0.45 + 0.1 * relief.method_15433(x / 24.0 - 3.3, z / 24.0 + 7.9);
		// The ramp goes from 0 to 1 as t crosses a band 0.04 wide centred on the edge.
		double up = class_3532.method_15350((t - edge) / 0.04 + 0.5, 0.0, 1.0);
		double target;
		if (up > 0.0) {
			double gx = dem.metres(wx + 4.0, wz) - dem.metres(wx - 4.0, wz);
			double gz = dem.metres(wx, wz + 4.0) - dem.metres(wx, wz - 4.0);
			double g = Math.sqrt(gx * gx + gz * gz);
			double brink = here;
			// Look uphill for the highest ground near the brink.
			if (g > 1e-06) {
				for (int k = 1; k <= 4; k++) {
					brink = Math.max(brink, dem.metres(wx + gx / g * 10.0 * k, wz + gz / g * 10.0 * k));
				}
			}
			double back = 1.0 - class_3532.method_15350((t - edge) / 0.2, 0.0, 1.0);
			double high = 62.5 + Math.min(brink, top) - 3.0 * back * back;
			target = up * Math.max(y, high) + (1.0 - up) * Math.min(y, 64);
		} else {
			target = Math.min(y, 64);
		}
		// Adding 0.5 rounds the blended height to the nearest block.
		return class_3532.method_15357(y + (target - y) * sharp + 0.5);
	}

	// cliff data is cached per 32-sample tile and voxel size
	private record CliffTile(int x, int z, int voxel) {}

	/**
	 * The cache is keyed by tile and voxel and is shared across threads.
	 */
	private final ConcurrentHashMap<CliffTile, float[]> cliffTiles = new ConcurrentHashMap<>();

	/** Interpolates the cliff planes at a column into {@code out}; false where the tile has no cliff. */
	private boolean cliffAt(GlobalElevation dem, int x, int z, int voxel, double[] out) {
		int spacing = Math.max(CLIFF_SPACING, voxel);
		// Grid nodes sit at cell centres, so both coordinates are shifted by half a cell.
		double gx = (x + 0.5) / spacing - 0.5;
		double gz = (z + 0.5) / spacing - 0.5;
		int ix = class_3532.method_15357(gx);
		int iz = class_3532.method_15357(gz);
		double tx = gx - ix;
		double tz = gz - iz;
		float[] tile = cliffTile(dem, Math.floorDiv(ix, CLIFF_TILE), Math.floorDiv(iz, CLIFF_TILE), voxel);
		// An identity check against the shared empty array marks tiles without a cliff.
		if (tile == NO_CLIFF) {
			return false;
		}
		// Each side holds 33 nodes so a tile carries both of its edges. With a cell index of 31 at
		// most, k + w + 1 stays inside the plane.
		int w = CLIFF_TILE + 1;
		for (int p = 0; p < CLIFF_PLANES; p++) {
			int k = p * w * w + Math.floorMod(iz, CLIFF_TILE) * w + Math.floorMod(ix, CLIFF_TILE);
			out[p] = class_3532.method_16436(tz, class_3532.method_16436(tx, tile[k], tile[k + 1]),
					class_3532.method_16436(tx, tile[k + w], tile[k + w + 1]));
		}
		return true;
	}

	private static final float[] NO_CLIFF = new float[0];

	/** Bridged water is looked for only at voxels at least this large. */
	private static final int BRIDGE_VOXEL = 8;
	private static final int BRIDGE_REACH = 32;

	// unit directions to the eight compass points
	private static final double[] RING_X = {1, 0.7071, 0, -0.7071, -1, -0.7071, 0, 0.7071};
	/**
	 * Index k + 4 is opposite k, and even indices are the axis directions.
	 */
	private static final double[] RING_Z = {0, 0.7071, 1, 0.7071, 0, -0.7071, -1, -0.7071};

	private record WaterCell(double level, int samples, double relief, long[] sea) {}

	/** The no-sea mask; its length is the number of mask words per cell. */
	private static final long[] NO_SEA = new long[4];

	private float[] cliffTile(GlobalElevation dem, int tx, int tz, int voxel) {
		CliffTile key = new CliffTile(tx, tz, voxel);
		int spacing = Math.max(4, voxel);
		float[] known = cliffTiles.get(key);
		if (known != null) {
			return known;
		}
		// Margin is 96 blocks rounded up to whole samples, so cells near the tile edge still see
		// sea and plateaus up to 96 blocks outside it. Spacing 4 gives margin 24 and n 81; spacing
		// 8 gives 12 and 57.
		int margin = (96 + spacing - 1) / spacing;
		// 32 + 1 samples, so neighbouring tiles share their edge row and column.
		int n = 32 + 1 + 2 * margin;
		int ox = tx * 32 - margin;
		int oz = tz * 32 - margin;
		double[] sample = new double[3];
		// coarse scan first: a tile with no sea at every fourth sample gets no cliffs
		boolean coast = false;
		for (int j = 0; j < n && !coast; j += 4) {
			for (int i = 0; i < n && !coast; i += 4) {
				coast = sea(dem, (ox + i + 0.5) * spacing, (oz + j + 0.5) * spacing, voxel, sample);
			}
		}
		if (!coast) {
			// The whole cache is dropped past 4096 tiles. When two threads build the same key,
			// putIfAbsent keeps the first, and the other thread still returns its own array.
			if (cliffTiles.size() > 4096) {
				cliffTiles.clear();
			}
			cliffTiles.putIfAbsent(key, NO_CLIFF);
			return NO_CLIFF;
		}
		// Starting distance for non-seed cells. Cells with no seed in reach keep it, so it also
		// caps every distance.
		float far = 384f;
		float[] sea = new float[n * n]; // distance to sea
		float[] foot = new float[n * n]; // distance to sea or low shore land
		float[] wet = new float[n * n]; // 1 where the nearest foot seed is water
		float[] plateau = new float[n * n]; // distance to flat high ground
		float[] top = new float[n * n]; // metres of the nearest flat high ground
		float[] metres = new float[n * n];
		boolean[] water = new boolean[n * n];
		for (int j = 0; j < n; j++) {
			for (int i = 0; i < n; i++) {
				double px = (ox + i + 0.5) * spacing;
				double pz = (oz + j + 0.5) * spacing;
				int at = j * n + i;
				water[at] = sea(dem, px, pz, voxel, sample);
				metres[at] = (float) dem.metres(px, pz);
				sea[at] = water[at] ? 0f : far;
			}
		}
		float side = spacing;
		float corner = (float) (spacing * Math.sqrt(2));
		sweep(sea, null, n, side, corner);
		// foot seeds: sea, and land of 3 metres or less within 48 of the sea
		for (int at = 0; at < n * n; at++) {
			// && binds tighter than ||, so every sea cell is a seed, and land is a seed only when
			// both low and within 48 blocks.
			foot[at] = water[at] || metres[at] <= 3 && sea[at] < 48 ? 0f : far;
			wet[at] = water[at] ? 1f : 0f;
		}
		sweep(foot, wet, n, side, corner);
		// Samples are spacing blocks apart, so run is the metres spanned by each central
		// difference, and dx and dz are rises per metre. The scale is taken once, at the tile's
		// centre z.
		double across = grid.groundMetresPerBlock((tz + 0.5) * 32.0 * spacing);
		double run = 2 * spacing * across;
		for (int j = 0; j < n; j++) {
			for (int i = 0; i < n; i++) {
				int at = j * n + i;
				boolean flat = false;
				// Edge cells lack a neighbour for the central difference and are never flat. Flat
				// ground must also stand above 20 metres.
				if (i > 0 && i < n - 1 && j > 0 && j < n - 1 && !water[at] && metres[at] > 20) {
					double dx = (metres[at + 1] - metres[at - 1]) / run;
					double dz = (metres[at + n] - metres[at - n]) / run;
					flat = dx * dx + dz * dz < 0.25; // slope under ~27 degrees
				}
				plateau[at] = flat ? 0f : far;
				top[at] = flat ? metres[at] : 0f;
			}
		}
		sweep(plateau, top, n, side, corner);
		int r = margin;
		float[] rows = new float[n * n]; // max metres within r cells along x
		for (int j = 0; j < n; j++) {
			for (int i = 0; i < n; i++) {
				float m = Float.NEGATIVE_INFINITY;
				for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++) {
					m = Math.max(m, metres[j * n + k]);
				}
				rows[j * n + i] = m;
			}
		}
		int w = 33;
		// Cell (i, j) of plane p sits at p * w * w + j * w + i. A tile without coast is the shared
		// zero-length NO_CLIFF instead.
		float[] tile = new float[4 * w * w]; // foot, wet, sharp, top
		for (int j = 0; j < w; j++) {
			for (int i = 0; i < w; i++) {
				int at = (j + margin) * n + i + margin;
				int k = j * w + i;
				float m = Float.NEGATIVE_INFINITY;
				// Rows already hold the max over 2r + 1 columns, so the max over 2r + 1 rows
				// centred here covers a square. The window stays inside the padded grid because i
				// is at most 32.
				for (int q = j; q <= j + 2 * margin; q++) {
					m = Math.max(m, rows[q * n + i + margin]);
				}
				double t = top[at];
				// Both distances are in blocks and are turned into metres with across.
				double path = (foot[at] + plateau[at]) * across;
				// Worked numbers for t 50: the first factor is 1 up to a path of 40 metres and 0
				// from 50. The height factors are 1 for t from 30 to 120 and reach 0 at 20 and
				// 150. The last factor is 1 while the peak m is at most 1.6 times t and 0 from 1.9
				// times t. Water cells are never sharp.
				double sharp = water[at] ? 0
						: class_3532.method_15350((0.6 * t + 20 - path) / 10, 0, 1)
								* class_3532.method_15350((t - 20) / 10, 0, 1)
								* class_3532.method_15350((150 - t) / 30, 0, 1)
								* class_3532.method_15350((1.9 - m / Math.max(1.0, t)) / 0.3, 0, 1);
				tile[0 * w * w + k] = foot[at];
				tile[1 * w * w + k] = wet[at];
				tile[2 * w * w + k] = (float) sharp;
				tile[3 * w * w + k] = (float) t;
			}
		}
		if (cliffTiles.size() > 4096) {
			cliffTiles.clear();
		}
		cliffTiles.putIfAbsent(key, tile);
		return tile;
	}

	// two-pass chamfer distance sweep; carry, when given, takes the value of the nearest seed
	private static void sweep(float[] grid, @Nullable float[] carry, int n, float side, float corner) {
		// The forward pass reads the left cell and three cells of the row above; the backward pass
		// reads the mirrored ones. Both passes are needed for distances from seeds in every
		// direction.
		for (int pass = 0; pass < 2; pass++) {
			int step = pass == 0 ? 1 : -1;
			for (int j = pass == 0 ? 0 : n - 1; j >= 0 && j < n; j += step) {
				for (int i = pass == 0 ? 0 : n - 1; i >= 0 && i < n; i += step) {
					int at = j * n + i;
					int back = j - step;
					// In the backward pass step is -1, so at - step is the cell to the right and
					// back is the row below.
					spread(grid, carry, at, i - step >= 0 && i - step < n ? at - step : -1, side);
					if (back >= 0 && back < n) {
						spread(grid, carry, at, back * n + i, side);
						if (i - 1 >= 0) {
							spread(grid, carry, at, back * n + i - 1, corner);
						}
						if (i + 1 < n) {
							spread(grid, carry, at, back * n + i + 1, corner);
						}
					}
				}
			}
		}
	}

	private static void spread(float[] grid, @Nullable float[] carry, int at, int from, float step) {
		// A value is replaced only on a strict improvement, so on ties carry keeps the seed
		// reached first. A from of -1 marks a missing neighbour.
		if (from >= 0 && grid[from] + step < grid[at]) {
			grid[at] = grid[from] + step;
			if (carry != null) {
				carry[at] = carry[from];
			}
		}
	}

	private boolean sea(GlobalElevation dem, double x, double z, int voxel, double[] sample) {
		int code = cover(x, z, voxel);
		if (code == 0) {
			return unmappedSea(dem, x, z, sample);
		}
		if (code != 80) {
			return false;
		}
		int bx = class_3532.method_15357(x);
		int bz = class_3532.method_15357(z);
		double metres = dem.sample(bx + 0.5, bz + 0.5, sample);
		// water that is not sea counts only when low and joined to the open sea
		if (!seaWater(x, z, voxel)
				&& !(metres <= 12 && joinsOpenSea(bx, bz))) {
			return false;
		}
		// sample was filled by the dem.sample call above. The steepness passed on is capped at
		// 2.5.
		return sample[2] > 0.5
				|| seaGround(dem, bx, bz, metres, Math.min(2.5, Math.sqrt(sample[0] * sample[0] + sample[1] * sample[1])), voxel);
	}

	// steep ground counts as sea floor only when coarse or flanked by gentle sea on opposite sides
	private boolean seaGround(GlobalElevation dem, int x, int z, double metres, double steep, int voxel) {
		if (steep <= 0.7 || coarse(dem, x + 0.5, z + 0.5, metres, Math.max(24.0, 3.0 * voxel))) {
			return true;
		}
		double[] sample = new double[3];
		for (int step = 1; step <= 2; step++) {
			double r = step * Math.max(4, voxel);
			// Negating RING_X[k] and RING_Z[k] gives the opposite point, so k from 0 to 3 tests
			// all four opposing pairs.
			for (int k = 0; k < 4; k++) {
				if (gentleSea(dem, x + RING_X[k] * r, z + RING_Z[k] * r, voxel, sample)
						&& gentleSea(dem, x - RING_X[k] * r, z - RING_Z[k] * r, voxel, sample)) {
					return true;
				}
			}
		}
		return false;
	}

	// unmapped cover is sea where the ground is at or below sea level or sample[2] exceeds one half
	private static boolean unmappedSea(GlobalElevation dem, double x, double z, double[] sample) {
		return dem.sample(Math.floor(x) + 0.5, Math.floor(z) + 0.5, sample) <= 0 || sample[2] > 0.5;
	}

	private boolean gentleSea(GlobalElevation dem, double x, double z, int voxel, double[] sample) {
		int code = cover(x, z, voxel);
		if (code == 0) {
			return unmappedSea(dem, x, z, sample);
		}
		if (code == 80 && seaWater(x, z, voxel)) {
			// gentle when the squared gradient is at most 0.7 squared
			dem.sample(Math.floor(x) + 0.5, Math.floor(z) + 0.5, sample);
			return sample[0] * sample[0] + sample[1] * sample[1] <= 0.49;
		}
		return false;
	}

	private boolean seaBeside(int x, int z, int voxel) {
		for (int step = 1; step <= 2; step++) {
			double r = step * Math.max(4, voxel);
			for (int k = 0; k < 8; k += 2) {
				double px = x + RING_X[k] * r;
				double pz = z + RING_Z[k] * r;
				int code = cover(px, pz, voxel);
				if (code == 0 || code == 80 && seaWater(px, pz, voxel)) {
					return true;
				}
			}
		}
		return false;
	}

	// step directions: along x, along z and the two diagonals
	private static final int[] RING_STEP_X = {1, 0, 1, 1};
	private static final int[] RING_STEP_Z = {0, 1, 1, -1};

	// the lower of two matching water levels found on opposite sides of (x, z)
	private int bridged(GlobalElevation dem, CoverMemo memo, int x, int z, int voxel) {
		// The walk covers about 32 blocks each way; a voxel over 32 still takes one step.
		int steps = Math.max(1, 32 / voxel);
		for (int k = 0; k < 4; k++) {
			int dx = RING_STEP_X[k] * voxel;
			int dz = RING_STEP_Z[k] * voxel;
			int a = waterAcross(dem, memo, x, z, -dx, -dz, steps, voxel);
			if (a != Integer.MIN_VALUE) {
				int b = waterAcross(dem, memo, x, z, dx, dz, steps, voxel);
				// The second side is walked only when the first found water. The two levels may
				// differ by one block.
				if (b != Integer.MIN_VALUE && Math.abs(a - b) <= 1) {
					return Math.min(a, b);
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	// the water level just past a run of code 50 cover along (dx, dz), or MIN_VALUE when the
	// run lasts all steps
	private int waterAcross(GlobalElevation dem, CoverMemo memo, int x, int z, int dx, int dz,
			int steps, int voxel) {
		for (int i = 1; i <= steps; i++) {
			int px = x + i * dx;
			int pz = z + i * dz;
			int code = cover(memo, px, pz, voxel);
			if (code != 50) {
				// The first cell that is not code 50 ends the walk. Its level is MIN_VALUE when it
				// is not water either.
				return waterLevel(dem, memo, px, pz, voxel);
			}
		}
		return Integer.MIN_VALUE;
	}

	private int waterLevel(GlobalElevation dem, CoverMemo memo, int x, int z, int voxel) {
		int code = cover(memo, x, z, voxel);
		if (code == 0) {
			return 62;
		}
		if (code != 80) {
			return Integer.MIN_VALUE;
		}
		return seaWater(x, z, voxel)
				? 62
				: waterSurface(dem, x, z, voxel);
	}

	// ring radii, in voxels, searched outward for water below a surface
	private static final int[] BANK_RINGS = {1, 2, 3, 4, 6, 8, 11, 15, 20, 27, 36, 48, 64, 80};
	// rings searched when there is no canopy
	private static final int LOW_RINGS = 8;
	// rise of a bank per block away from its water
	private static final double BANK_SLOPE = 0.5;
	// rise above water below which banks ease fully, and above which not at all
	private static final int LOW_BANK = 6, HIGH_BANK = 14;
	// extra rise allowed near forest, and the reach of the forest probes
	private static final int CANOPY_BANK = 24, CANOPY_REACH = 24;
	// largest probe lattice near forest
	private static final int BANK_LATTICE = 8;
	private static final int LAGOON_DEPTH = 8, LOWLAND = 3;

	private static final int RIVER = 1000, RIVER_VOXEL = 8, RIVER_NODE = 32, RIVER_REACH = 40;
	private static final int RIVER_RUN = 128, RIVER_SINK = 3, RIVER_STEEP = 6, RIVER_BANK = 6;

	// a cell is a crest when CREST_LOWER of CREST_POINTS samples CREST_METRES away lie more
	// than CREST_DROP metres lower
	private static final double CREST_METRES = 1500.0, CREST_DROP = 30.0;
	private static final int CREST_POINTS = 16, CREST_LOWER = 13;
	private static final int CREST_CELL = 64;

	// eases a surface down toward nearby water below it
	private int bank(GlobalElevation dem, int x, int z, int y, int voxel) {
		int cx = Math.floorDiv(x, 1024);
		int cz = Math.floorDiv(z, 1024);
		boolean wide = voxel > 8;
		// Coarse voxels skip banking in high, dry cells unless y is at most 100 and forest is
		// near.
		if (wide && y > 76 && (y > 100 || !forested(x, z, voxel)) && dry(cx, cz)) {
			return y;
		}
		WaterCell cell = waterCell(cx, cz);
		if (cell.relief > 100.0) {
			return y;
		}
		int lowest = lowestWater(cell, x, z, y, HIGH_BANK, voxel);
		int canopy = 0;
		if ((lowest == Integer.MIN_VALUE || y - lowest >= LOW_BANK) && forested(x, z, voxel)) {
			canopy = CANOPY_BANK;
			lowest = lowestWater(cell, x, z, y, HIGH_BANK + canopy, voxel);
		}
		int low = LOW_BANK + canopy, high = HIGH_BANK + canopy;
		if (lowest == Integer.MIN_VALUE || y - lowest >= high) {
			return y;
		}
		int rings = canopy > 0 ? BANK_RINGS.length : LOW_RINGS;
		for (int i = 0; i < rings; i++) {
			double radius = (double) BANK_RINGS[i] * voxel;
			// the bank slope from the lowest water already reaches this surface
			if (lowest + radius * BANK_SLOPE >= y) {
				return y;
			}
			int level = Integer.MIN_VALUE;
			int k = 0;
			// near forest the probes snap to a coarser lattice, and the reach pads by half of it
			int lattice = canopy == 0 ? 1
					: Math.max(voxel, Math.min(BANK_LATTICE, Integer.highestOneBit((int) radius / 3 + 1)));
			double reach = lattice == 1 ? radius : radius + 0.5 * lattice;
			for (; k < 8 && level == Integer.MIN_VALUE; k++) {
				int px = snap(x + (int) Math.round(RING_X[k] * reach), lattice);
				int pz = snap(z + (int) Math.round(RING_Z[k] * reach), lattice);
				int code = cover(px, pz, voxel);
				if (code == 0 || code == 80) {
					int water = code == 0 || seaWater(px, pz, voxel) ? 62
							: waterSurface(dem, px, pz, voxel);
					// water at most two blocks above sea level that joins the open sea is sea
					if (water > 62 && water <= 62 + 2
							&& joinsOpenSea(px, pz)) {
						water = 62;
					}
					if (water < y) {
						level = water;
					}
				}
			}
			if (level == Integer.MIN_VALUE) {
				continue;
			}
			if (canopy > 0 && i > 0) {
				// bisect between the previous ring and the hit toward the water's edge
				double inside = (double) BANK_RINGS[i - 1] * voxel;
				// k was incremented once past the hit before the loop test stopped it, so k - 1 is
				// the direction that found water.
				double dx = RING_X[k - 1], dz = RING_Z[k - 1];
				radius = reach;
				// Bisection probes are not snapped. They stop after three halvings or once the
				// interval is one voxel or less.
				for (int step = 0; step < 3 && radius - inside > voxel; step++) {
					double middle = (inside + radius) / 2.0;
					int code = cover(x + (int) Math.round(dx * middle), z + (int) Math.round(dz * middle), voxel);
					if (code == 0 || code == 80) {
						radius = middle;
					} else {
						inside = middle;
					}
				}
			}
			int rise = y - level;
			// Ease is 1 for a rise up to low and 0 from high on. Without canopy, a rise of 10
			// gives (14 - 10) / 8 = 0.5.
			double ease = class_3532.method_15350((double) (high - rise) / (high - low), 0.0, 1.0);
			int cap = level + class_3532.method_15357(radius * BANK_SLOPE);
			// Example: y 80, water 70 and radius 8 give cap 74, and at ease 0.5 a surface of 80 -
			// round(6 * 0.5) = 77. The result never exceeds y.
			return cap >= y ? y : y - (int) Math.round((y - cap) * ease);
		}
		return y;
	}

	// sea level when close above it, else the cell's water level, else the river bank
	private int lowestWater(WaterCell cell, int x, int z, int y, int high, int voxel) {
		// Surfaces within high blocks of sea level take sea level itself as the lowest water.
		int lowest = y <= 62 + high ? 62
				: cell.samples > 0
						? class_3532.method_15357(62.5 + cell.level) - 4
						: Integer.MIN_VALUE;
		return lowest == Integer.MIN_VALUE ? riverBank(x, z, voxel) : lowest;
	}

	// tree cover here or at four snapped probes around
	private boolean forested(int x, int z, int voxel) {
		if (treeCover(cover(x, z, voxel))) {
			return true;
		}
		int r = Math.max(CANOPY_REACH, voxel);
		// Snapping the probe centre to a lattice of at least 8 lets nearby columns probe the same
		// points.
		int g = Math.max(voxel, 8);
		int sx = snap(x, g), sz = snap(z, g);
		return treeCover(cover(sx + r, sz, voxel)) || treeCover(cover(sx - r, sz, voxel))
				|| treeCover(cover(sx, sz + r, voxel)) || treeCover(cover(sx, sz - r, voxel));
	}

	// rounds to the nearest multiple of the lattice
	private static int snap(int v, int lattice) {
		// Halfway values round up: snap(12, 8) is 16 and snap(-4, 8) is 0.
		return lattice == 1 ? v : Math.floorDiv(v + (lattice >> 1), lattice) * lattice;
	}

	private static boolean treeCover(int code) {
		return code == 10 || code == 95;
	}

	// seabed height from elevation and bathymetry; shallow beds are held to the lake depth
	private int seabed(int x, int z, double metres, int voxel) {
		int bed = Math.min(61,
				class_3532.method_15357(62.5 + Math.min(metres, Math.min(0, bathymetry.metres(x + 0.5, z + 0.5)))));
		// When cover data exists, beds within seven blocks of sea level are deepened to the lake
		// depth, at most 8 blocks.
		return bed > 54 && cover != null ? Math.min(bed, 62 - Math.min(8, lakeDepth(x, z, voxel))) : bed;
	}

	private int lagoonBed(int x, int z, double metres, int voxel) {
		int bed = seabed(x, z, metres, voxel);
		// Below -8 metres the plain seabed stands. Otherwise the bed is raised to at most min(8,
		// lowland, lake depth) below sea level.
		return metres < -8 ? bed : Math.max(bed, 62 - Math.min(
				Math.min(LAGOON_DEPTH, lowland(x, z)),
				lakeDepth(x, z, voxel)));
	}

	private int lowland(double x, double z) {
		// Example: relief 10 gives round(3 + 5) = 8. The result always lies from 3 to 40.
		return class_3532.method_15340((int) Math.round(LOWLAND + relief(x, z) / 2), LOWLAND, RIVER_REACH);
	}

	// crest flags per 64-block cell
	private final ConcurrentHashMap<Long, Boolean> crests = new ConcurrentHashMap<>();
	private static final double RIVER_SLOPE = 0.1;

	private boolean crest(double x, double z) {
		int i = Math.floorDiv(class_3532.method_15357(x), CREST_CELL);
		int j = Math.floorDiv(class_3532.method_15357(z), CREST_CELL);
		// The mask keeps a negative j from overwriting the high bits that hold i.
		long key = HashCommon.mix((long) i << 32 | j & 0xFFFF_FFFFL);
		Boolean known = crests.get(key);
		if (known != null) {
			return known;
		}
		GlobalElevation dem = elevation[15];
		double cx = (i + 0.5) * CREST_CELL, cz = (j + 0.5) * CREST_CELL;
		double here = dem.metres(cx, cz);
		// Converts 1500 metres to blocks at the cell centre's z.
		double r = CREST_METRES / grid.groundMetresPerBlock(cz);
		int lower = 0;
		for (int k = 0; k < CREST_POINTS; k++) {
			double a = k * 2 * Math.PI / CREST_POINTS;
			if (dem.metres(cx + Math.cos(a) * r, cz + Math.sin(a) * r) < here - CREST_DROP) {
				lower++;
			}
		}
		boolean crest = lower >= CREST_LOWER;
		if (crests.size() > 1 << 20) {
			crests.clear();
		}
		crests.putIfAbsent(key, crest);
		return crest;
	}

	// a small piece of land mostly surrounded by sea
	private boolean speck(GlobalElevation dem, int x, int z, double metres, int voxel) {
		if (dry(Math.floorDiv(x, 1024), Math.floorDiv(z, 1024))) {
			return false;
		}
		// NO_SEA is a shared sentinel compared by reference, so a cell whose own array merely
		// holds zeros still counts.
		if (waterCell(Math.floorDiv(x, 1024), Math.floorDiv(z, 1024)).sea == NO_SEA) {
			return false;
		}
		double r = Math.max(16, 2 * voxel);
		int sea = 0;
		for (int k = 0; k < 8; k++) {
			double px = x + RING_X[k] * r, pz = z + RING_Z[k] * r;
			int code = cover(px, pz, voxel);
			if (code == 0 || code == 80 && seaWater(px, pz, voxel)) {
				sea++;
			}
		}
		// Five of the eight probes must be sea.
		return sea >= 5 && coarse(dem, x + 0.5, z + 0.5, metres, Math.max(24.0, 3.0 * voxel));
	}

	/** Cached water levels of the river grid nodes, 32 blocks apart. */
	private final ConcurrentHashMap<Long, Float> riverNodes = new ConcurrentHashMap<>();
	private static final double PIXEL_METRES = 9.266256686127743;

	private int waterSurface(GlobalElevation dem, double x, double z, int voxel) {
		// The river surface needs both river data and raw cover equal to RIVER; otherwise the lake
		// surface is used.
		return rivers != null && rawCover(x, z, voxel) == RIVER ? riverSurface(x, z) : lakeSurface(dem, x, z, voxel);
	}
	private int riverSurface(double bx, double bz) {
		// Bilinear blend of the four river nodes around the block.
		double fx = bx / 32, fz = bz / 32;
		int ix = class_3532.method_15357(fx), iz = class_3532.method_15357(fz);
		double tx = fx - ix, tz = fz - iz;
		float a00 = riverNode(ix, iz), a10 = riverNode(ix + 1, iz);
		float a01 = riverNode(ix, iz + 1), a11 = riverNode(ix + 1, iz + 1);
		double level = class_3532.method_16436(tz, class_3532.method_16436(tx, a00, a10),
				class_3532.method_16436(tx, a01, a11));
		// Where the nodes disagree by more than six metres, the level is held
		// down to the lowest ground at and six blocks around the block.
		float hi = Math.max(Math.max(a00, a10), Math.max(a01, a11));
		float lo = Math.min(Math.min(a00, a10), Math.min(a01, a11));
		if (hi - lo > 6) {
			GlobalElevation dem = elevation[15];
			double base = dem.metres(bx, bz);
			for (int i = 0; i < RING_X.length; i++) {
				base = Math.min(base, dem.metres(bx + RING_X[i] * 6, bz + RING_Z[i] * 6));
			}
			level = Math.min(level, base);
		}
		// About half a block of play keeps the edge from lying square to the
		// grid when whole runs of blocks read the same node.
		double jitter = 0.25 * (1 + patches.method_15433(bx / 23 + 311.7, bz / 23 - 97.3));
		// The 0.5 rounds to the nearest block before the jitter: level 0 with no jitter gives
		// floor(62.5) = 62.
		return class_3532.method_15357(62.5 + level - jitter);
	}

	/** The water level carried by river node (i, j): the lowest ground within
	 * 128 blocks, raised to no more than three metres under the channel floor
	 * at the node, and lowered to any nearby reach level. Cached. */
	private float riverNode(int i, int j) {
		// The mask stops a negative j from sign-extending over i.
		long key = HashCommon.mix(((long) i << 32) | (j & 0xffffffffL));
		Float hit = riverNodes.get(key);
		if (hit != null) return hit;
		GlobalElevation dem = elevation[15];
		double bx = i * 32.0, bz = j * 32.0;
		double lowest = Double.MAX_VALUE;
		// The samples within 40 blocks also go into a window for the channel fit.
		int r = 5;
		int side = 2 * r + 1;
		// An 11 by 11 window of 8-block cells; its corners lie beyond 40 blocks and stay NaN.
		double[] nodeW = new double[side * side];
		java.util.Arrays.fill(nodeW, Double.NaN);
		// A 33 by 33 lattice of 8-block steps, kept to the disc of radius 128.
		for (int ox = -128; ox <= 128; ox += 8) {
			for (int oz = -128; oz <= 128; oz += 8) {
				int d2 = ox * ox + oz * oz;
				if (d2 > 128 * 128) continue;
				double m = dem.metres(bx + ox, bz + oz);
				lowest = Math.min(lowest, m);
				if (d2 <= 40 * 40) {
					nodeW[(oz / 8 + r) * side + (ox / 8 + r)] = m;
				}
			}
		}
		lowest = Math.max(lowest, channel(nodeW, r) - 3);
		// The four reach samples, 64 blocks apart, around the node.
		double spacing = 64.0;
		// The half-sample shift puts the node between reach samples: bx = 96 gives fx = 1.0, so
		// samples 1 and 2 are read.
		double fx = bx / spacing - 0.5, fz = bz / spacing - 0.5;
		int gx = class_3532.method_15357(fx), gz = class_3532.method_15357(fz);
		for (int dj = 0; dj <= 1; dj++) {
			for (int di = 0; di <= 1; di++) {
				int ax = gx + di, az = gz + dj;
				// Reach levels come in tiles of 16 by 16 samples; floorDiv and floorMod put ax =
				// -1 in tile -1 at index 15.
				Reaches reach = reachLevels(Math.floorDiv(ax, 16), Math.floorDiv(az, 16));
				float s = reach.samples[Math.floorMod(az, 16) * 16 + Math.floorMod(ax, 16)];
				if (!Float.isNaN(s)) lowest = Math.min(lowest, s);
			}
		}
		float level = (float) lowest;
		// Past about a million entries the whole cache is dropped and nodes are recomputed on
		// demand.
		if (riverNodes.size() > 1 << 20) riverNodes.clear();
		// If another thread stored this node first, its value stays in the map.
		riverNodes.putIfAbsent(key, level);
		return level;
	}

	/** The channel floor in a square window of levels round a node (NaN where
	 * nothing was sampled): where the fitted slope is clear, the lowest level
	 * left after taking out that plane, never below the lowest sample; on
	 * flatter ground, the lowest sample. */
	private static double channel(double[] nodeW, int r) {
		// The circular mask is symmetric about the centre, so offsets sum to zero and each slope
		// is a plain least-squares fit in metres per 8-block cell.
		int side = 2 * r + 1;
		double gx = 0, gz = 0, sxx = 0, szz = 0;
		for (int k = 0; k < nodeW.length; k++) {
			if (Double.isNaN(nodeW[k])) continue;
			int ox = k % side - r, oz = k / side - r;
			gx += ox * nodeW[k];
			gz += oz * nodeW[k];
			sxx += ox * ox;
			szz += oz * oz;
		}
		gx = sxx > 0 ? gx / sxx : 0;
		gz = szz > 0 ? gz / szz : 0;
		double lowest = Double.MAX_VALUE, planar = Double.MAX_VALUE;
		for (int k = 0; k < nodeW.length; k++) {
			if (Double.isNaN(nodeW[k])) continue;
			lowest = Math.min(lowest, nodeW[k]);
			planar = Math.min(planar, nodeW[k] - gx * (k % side - r) - gz * (k / side - r));
		}
		// The centre cell is always filled by riverNode, so lowest is finite.
		if (Math.sqrt(gx * gx + gz * gz) < 0.8) return lowest;
		// Removing the plane can push planar below every real sample, so the result is held at or
		// above the lowest sample.
		return Math.max(lowest, planar);
	}

	/** Four blocks under the river surface where a mapped river is near the
	 * block, else MIN_VALUE. */
	private int riverBank(int x, int z, int voxel) {
		if (rivers != null && voxel <= 8) {
			GeoPoint point = grid.geographic(x + 0.5, z + 0.5);
			if (rivers.near(point.latitude(), point.longitude()) < 0.3) return Integer.MIN_VALUE;
			return riverSurface(x, z) - 4;
		}
		return Integer.MIN_VALUE;
	}

	private static final double TOWN_RIVER = 2.0;
	/** Stray water: the biggest loose-pixel patch still treated as one. */
	private static final int STRAY_PIXELS = 5000;
	/** Source pixels to either side of a cell still read for its strays. */
	private static final int STRAY_MARGIN = 40;

	private int cover(double bx, double bz, int zoom) {
		return water(rawCover(bx, bz, zoom));
	}

	/** The cover code with rivers kept apart; whole block positions go through the memo. */
	private int rawCover(double bx, double bz, int zoom) {
		int ix = (int) bx, iz = (int) bz;
		// The cast truncates, so only whole positions within int range use the per-thread memo.
		return ix == bx && iz == bz ? rawCover(coverMemo.get(), ix, iz, zoom) : coverAt(bx, bz, zoom);
	}

	private int cover(CoverMemo memo, int ix, int iz, int zoom) {
		return water(rawCover(memo, ix, iz, zoom));
	}

	/** The river code reads as open water. */
	private static int water(int c) {
		return c == 1000 ? 80 : c;
	}

	private int rawCover(CoverMemo memo, int ix, int iz, int zoom) {
		// The key packs ix into bits 31 to 57, iz into bits 4 to 30 and log2 of zoom into the low
		// four bits, so distinct powers of two get distinct keys. Coordinates are taken modulo
		// 2^27.
		long key = ((long) (ix & 0x7ffffff) << 31) | ((long) (iz & 0x7ffffff) << 4)
				| (Integer.numberOfTrailingZeros(zoom) & 0xf);
		// Multiplicative hash keeping the top 12 bits, which gives a slot from 0 to 4095 to match
		// the 1 << 12 arrays.
		int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 52);
		if (memo.keys[slot] == key) return memo.codes[slot];
		int code = coverAt(ix, iz, zoom);
		// Direct-mapped, so a colliding position simply overwrites the slot; no lock is needed
		// because each thread has its own memo.
		memo.keys[slot] = key;
		memo.codes[slot] = code;
		return code;
	}

	private static final double STRAY_RISE = 6;
	private static final double STRAY_GRADE = 0.1;
	private static final double STRAY_FALL = 15.0;

	private int coverOverview(double z, int voxel) {
		return overview(grid.groundMetresPerBlock(z), voxel);
	}

	/** Cover zoom level for a voxel: 0 at about 9.27 metres, one step per doubling, at most 6. */
	private static int overview(double metresPerBlock, int voxel) {
		// Example: voxel 8 at 4.633 metres per block gives 37.06 / 9.27 = 4, so zoom 2.
		return class_3532.method_15340(class_3532.method_15357(Math.log(voxel * metresPerBlock / 9.266256686127743)
				/ Math.log(2.0)), 0, 6);
	}

	/** The land-cover code at a block; 1000 marks a river. */
	private int coverAt(double x, double z, int voxel) {
		// Kept before the warp, so the surveyed-river test reads the unwarped block.
		double riverX = x + 0.5;
		double riverZ = z + 0.5;
		double metresPerBlock = grid.groundMetresPerBlock(z);
		if (voxel <= 8) {
			// Warp the lookup by a few metres so cover edges don't follow the source pixels.
			double amplitude = 5.096441177370259 / metresPerBlock;
			double nx = x / 13.0;
			double nz = z / 13.0;
			x += (warpX.method_15433(nx, nz) + 0.5 * warpX.method_15433(nx * 2.7, nz * 2.7)) * amplitude;
			z += (warpZ.method_15433(nx, nz) + 0.5 * warpZ.method_15433(nx * 2.7, nz * 2.7)) * amplitude;
		}
		int overview = overview(metresPerBlock, voxel);
		GeoPoint point = grid.geographic(x + 0.5, z + 0.5);
		int code = cover.code(point.latitude(), point.longitude(), overview);
		boolean mappedWater = code == 80;
		if (mappedWater) {
			if (iceWater(x, z, overview, metresPerBlock)) return 70;
			if (voxel <= 8 && !quick()) code = strayWater(x, z, point);
			if (code == 80) return code;
		}
		if (quick()) return code;
		if (surveyedRivers && voxel <= 8 && code != 0 && code != 70
				&& EstonianRivers.contains(grid, riverX, riverZ, voxel)) {
			return 1000;
		}
		// Water reaching here was redrawn by strayWater; it keeps that code and skips the
		// river-map test.
		if (mappedWater) return code;
		if (rivers != null && voxel <= 8 && code != 0 && code != 70 && code != 90
				&& rivers.strength(point.latitude(), point.longitude()) >= 0.3 && (code != 50 || narrowRiver(point))) {
			return 1000;
		}
		return code;
	}

	/** Whether the river map is a narrow strip here and a step along it on either side. */
	private boolean narrowRiver(GeoPoint point) {
		double reach = 0.0005;
		double latitude = point.latitude();
		double longitude = point.longitude();
		int across = narrowAxis(latitude, longitude, reach);
		if (across < 0) return false;
		// Axes k and k + 2 in the ring are a quarter turn apart, so this is the direction along
		// the river.
		int along = (across + 2) % 4;
		for (int side = -1; side <= 1; side += 2) {
			double la = latitude + side * RING_Z[along] * reach;
			double lo = longitude + side * RING_X[along] * reach;
			// A strong neighbour that is not narrow itself means a broad water body rather than a
			// strip.
			if (rivers.strength(la, lo) >= 0.3 && narrowAxis(la, lo, reach) < 0) return false;
		}
		return true;
	}

	/** The first of four axes across which the river map falls off on both sides, or -1. */
	private int narrowAxis(double latitude, double longitude, double reach) {
		for (int k = 0; k < 4; k++) {
			double north = RING_Z[k] * reach;
			double east = RING_X[k] * reach;
			if (rivers.strength(latitude + north, longitude + east) < 0.3
					&& rivers.strength(latitude - north, longitude - east) < 0.3) {
				return k;
			}
		}
		return -1;
	}

	/** Metres out from a patch's lowest point at which deeper ground is looked for. */
	private static final double[] STRAY_RINGS = { 30.0, 60.0, 100.0 };
	private static final int STRAY_VOXEL = 8;
	/** Cell relief from which a stray patch may be redrawn as its surrounding land. */
	private static final double STRAY_RELIEF = 30.0;
	/** Largest patch that may be read as a missed river arm. */
	private static final int TOWN_SPECK = 300;
	private final ConcurrentHashMap<Long, Long2IntOpenHashMap> strayCells = new ConcurrentHashMap<>();

	/** The code for a mapped water pixel: what its cell redraws it as if judged stray, else 80. */
	private int strayWater(double bx, double bz, GeoPoint p) {
		int bcx = Math.floorDiv(class_3532.method_15357(bx), 1024);
		int bcz = Math.floorDiv(class_3532.method_15357(bz), 1024);
		Long2IntOpenHashMap stray = strayCell(bcx, bcz);
		if (stray.isEmpty()) return 80;
		return stray.getOrDefault(pixelKey(row(p.latitude()), column(p.longitude())), 80);
	}

	/** Pixel row and column on the 12000-per-degree cover grid. */
	private static long row(double latitude) {
		// Row 0 lies at 90 degrees north; there are 2160000 rows and 4320000 columns.
		return (long) Math.floor((90.0 - latitude) * 12000);
	}

	private static long column(double longitude) {
		return (long) Math.floor((longitude + 180.0) * 12000);
	}

	/** A source pixel's global key, with the column wrapped round the globe. */
	private static long pixelKey(long row, long column) {
		// Column -1 wraps to 4319999, so windows crossing 180 degrees match the keys stored.
		return (row << 32) | Math.floorMod(column, 4320000L);
	}

	/** The water pixels of a 1024-block cell that are redrawn, keyed by source
	 * pixel, with the code each one takes. Only patches lying wholly inside the
	 * read window are judged. Cached. */
	private Long2IntOpenHashMap strayCell(int bcx, int bcz) {
		long key = HashCommon.mix(((long) bcx << 32) | (bcz & 0xffffffffL));
		Long2IntOpenHashMap hit = strayCells.get(key);
		if (hit != null) return hit;
		GeoPoint a = grid.geographic(bcx * 1024.0, bcz * 1024.0);
		GeoPoint b = grid.geographic((bcx + 1) * 1024.0, (bcz + 1) * 1024.0);
		// Min and max are taken because the grid's orientation is not assumed; the window is
		// padded by STRAY_MARGIN pixels and clamped at the poles.
		long top = Math.max(0L, row(Math.max(a.latitude(), b.latitude())) - STRAY_MARGIN);
		long left = column(Math.min(a.longitude(), b.longitude())) - STRAY_MARGIN;
		long bottom = row(Math.min(a.latitude(), b.latitude())) + STRAY_MARGIN;
		long right = column(Math.max(a.longitude(), b.longitude())) + STRAY_MARGIN;
		int h = (int) (Math.min(2160000L - 1, bottom) - top + 1);
		int w = (int) (right - left + 1);
		double ppd = 12000.0;
		// Codes are stored as bytes and read back with & 0xff, so they must fit in 0 to 255.
		byte[] px = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px[y * w + x] = (byte) cover.code(90.0 - (top + y + 0.5) / ppd,
						(left + x + 0.5) / ppd - 180.0, 0);
			}
		}
		Long2IntOpenHashMap stray = new Long2IntOpenHashMap();
		boolean[] seen = new boolean[px.length];
		// The pool stops filling past STRAY_PIXELS, but flooding goes on so every pixel of a big
		// patch is marked seen; such patches are then skipped whole.
		int[] pool = new int[STRAY_PIXELS + 1];
		// Each pixel is queued at most once, because seen is set on enqueue, so px.length always
		// suffices.
		int[] queue = new int[px.length];
		GlobalElevation dem = elevation[13];
		// Relief is judged once for the whole cell; flat cells only take the built-up redraw.
		boolean climbing = waterCell(bcx, bcz).relief() >= STRAY_RELIEF;
		for (int seed = 0; seed < px.length; seed++) {
			if (seen[seed] || px[seed] != 80) continue;
			// Flood-fill the water patch, eight-connected.
			int head = 0, tail = 0, size = 0;
			boolean whole = true;
			queue[tail++] = seed;
			seen[seed] = true;
			while (head < tail) {
				int p = queue[head++];
				int x = p % w, y = p / w;
				if (size <= STRAY_PIXELS) pool[size] = p;
				size++;
				// A patch touching the window edge may run on outside it, so it is never judged.
				if (x == 0 || y == 0 || x == w - 1 || y == h - 1) whole = false;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int qx = x + dx, qy = y + dy;
						int q = qy * w + qx;
						if (qx >= 0 && qy >= 0 && qx < w && qy < h && !seen[q] && px[q] == 80) {
							seen[q] = true;
							queue[tail++] = q;
						}
					}
				}
			}
			if (!whole || size > STRAY_PIXELS) continue;
			// Count the land codes around the patch and find the commonest.
			int[] ringed = new int[256];
			int best = 0, land = 0;
			for (int q = 0; q < size; q++) {
				int x = pool[q] % w, y = pool[q] / w;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int qx = x + dx, qy = y + dy;
						if (qx < 0 || qy < 0 || qx >= w || qy >= h) continue;
						int c = px[qy * w + qx] & 0xff;
						if (c != 80 && c != 0) {
							land++;
							if (++ringed[c] > ringed[best]) best = c;
						}
					}
				}
			}
			if (best == 0) continue;
			// This needs at most 300 pixels, at least 60% built-up among the land neighbour
			// counts, and the river map.
			if (size <= TOWN_SPECK && rivers != null && ringed[50] >= TOWN_SHARE * land
					&& !recorded(pool, size, top, left, w)) {
				// A small patch among built-up land that the river map hardly records.
				for (int q = 0; q < size; q++) {
					stray.put(pixelKey(top + pool[q] / w, left + pool[q] % w), 50);
				}
				continue;
			}
			if (!climbing) continue;
			// Ground heights under the patch, its lowest point and its extent.
			double[] metres = new double[size];
			int y0 = h, y1 = 0, x0 = w, x1 = 0;
			double lowest = Double.MAX_VALUE, lx = 0, lz = 0;
			for (int q = 0; q < size; q++) {
				int x = pool[q] % w, y = pool[q] / w;
				GeoPoint c = new GeoPoint(90.0 - (top + y + 0.5) / ppd, (left + x + 0.5) / ppd - 180.0);
				double mx = grid.blockX(c), mz = grid.blockZ(c);
				metres[q] = dem.metres(mx, mz);
				if (metres[q] < lowest) {
					lowest = metres[q];
					lx = mx;
					lz = mz;
				}
				y0 = Math.min(y0, y);
				y1 = Math.max(y1, y);
				x0 = Math.min(x0, x);
				x1 = Math.max(x1, x);
			}
			java.util.Arrays.sort(metres);
			double g = grid.groundMetresPerBlock(lz);
			// Ground length of one source pixel of latitude on a sphere of radius 6371008.8 m:
			// about 9.27 m.
			double gradeOver = 1.0 / ppd * Math.PI / 180 * 6.3710088E06;
			// Patches on nearly flat ground, or sloping gently for their size, are kept as water.
			boolean grade = (metres[size * 3 / 4] - metres[size / 4]) < STRAY_RISE;
			double u = metres[size * 9 / 10] - metres[size / 10];
			// The east-west span is scaled by cos(latitude) at the patch's middle row. For a 20 by
			// 20 pixel patch on the equator, width is about 262 m, so a 10-to-90 rise under 26 m
			// keeps it as water.
			double width = Math.hypot((y1 - y0 + 1) * gradeOver,
					(x1 - x0 + 1) * gradeOver * Math.cos(Math.toRadians(90.0 - (top + (y0 + y1) / 2.0) / ppd)));
			grade = grade || u < STRAY_GRADE * width;
			if (grade) continue;
			// Redrawn as land only where the ground around falls well below the patch's lowest point.
			double rim = lowest;
			for (double r : STRAY_RINGS) {
				for (int d = 0; d < 8; d++) {
					// Ring radii are metres, so dividing by g turns them into blocks at the lowest
					// point.
					rim = Math.min(rim, dem.metres(lx + RING_X[d] * r / g, lz + RING_Z[d] * r / g));
				}
			}
			// The patch is redrawn only if some sample lies at least 15 m below its lowest point.
			if (rim > lowest - STRAY_FALL) continue;
			for (int q = 0; q < size; q++) {
				stray.put(pixelKey(top + pool[q] / w, left + pool[q] % w), best);
			}
		}
		// Past 16384 cells the cache is cleared whole.
		if (strayCells.size() > 1 << 14) strayCells.clear();
		strayCells.putIfAbsent(key, stray);
		return stray;
	}

	/** Share of a small patch's land neighbours that must be built-up for it to be redrawn as such. */
	private static final double TOWN_SHARE = 0.6;

	/** Share of a patch's pixels the river map must record as wet for the patch to be kept. */
	private static final double TOWN_WET = 0.1;

	/** River-map occurrence from which a pixel counts as wet. */
	private static final int SEEN_WET = 75;

	/** Whether the river map records enough of a patch as wet. */
	private boolean recorded(int[] patch, int size, long top, long left, int width) {
		double ppd = 12000.0;
		int wet = 0;
		for (int k = 0; k < size; k++) {
			if (rivers.occurrence(90.0 - (top + patch[k] / width + 0.5) / ppd,
					(left + patch[k] % width + 0.5) / ppd - 180.0) >= SEEN_WET) {
				wet++;
			}
			// Stops as soon as 10% of the patch is wet.
			if (wet >= TOWN_WET * size) return true;
		}
		return false;
	}

	/** Metres out at which the cover around water is read for snow and ice. */
	private static final double[] ICE_RINGS = { 15, 30, 60, 120 };
	private static final int ICE_SHARE = 2;
	private final ConcurrentHashMap<Long, Boolean> icyCells = new ConcurrentHashMap<>();

	/** Whether mapped water reads as ice: snow and ice (70) clearly outnumber the
	 * other codes on the rings around it. */
	private boolean iceWater(double x, double z, int overview, double metresPerBlock) {
		// In quick mode the coarse icy-cell test is skipped and the rings are always read.
		if (!quick() && !icyCell(Math.floorDiv(class_3532.method_15357(x), 1024),
				Math.floorDiv(class_3532.method_15357(z), 1024))) {
			return false;
		}
		int snow = 0;
		int other = 0;
		int water = 0;
		for (double ring : ICE_RINGS) {
			// No ring is narrower than one cover pixel at this zoom (9.27 m, doubled per step),
			// converted to blocks.
			double r = Math.max(ring, 9.266256686127743 * (1 << overview)) / metresPerBlock;
			for (int i = 0; i < 8; i++) {
				GeoPoint point = grid.geographic(x + 0.5 + RING_X[i] * r, z + 0.5 + RING_Z[i] * r);
				int code = cover.code(point.latitude(), point.longitude(), overview);
				if (code == 70) {
					snow++;
				} else if (code == 80) {
					water++;
				} else {
					other++;
				}
			}
		}
		// Of 32 samples, at least 4 must be snow, three times the other land and twice the water.
		return snow >= 4 && snow >= 3 * other && snow >= ICE_SHARE * water;
	}

	/** Whether any of an 8 by 8 sample of a 1024-block cell shows snow and ice. Cached. */
	private boolean icyCell(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xffffffffL);
		Boolean known = icyCells.get(key);
		if (known != null) return known;
		boolean icy = false;
		double spacing = 128.0;
		// 64 samples at the centres of 128-block squares, read at zoom 2, stopping at the first
		// snow.
		for (int k = 0; k < 64 && !icy; k++) {
			GeoPoint point = grid.geographic(cx * 1024.0 + (k % 8 + 0.5) * spacing,
					cz * 1024.0 + (k / 8 + 0.5) * spacing);
			icy = cover.code(point.latitude(), point.longitude(), 2) == 70;
		}
		if (icyCells.size() > 65536) icyCells.clear();
		icyCells.putIfAbsent(key, icy);
		return icy;
	}

	private static final int[] WILD_RINGS = { 300, 900, 2700, 8100 };
	private static final int GRAIN = 2;
	private static final int SEA_CELL = 256;
	private static final int SEA_REACH = 512;

	/** The commonest natural cover on the nearest ring that has any, leaving out
	 * built-up, water, no data and bare ground; 10 reads as 1. Bare ground (60)
	 * only when a ring shows nothing else, and 0 when no ring shows anything. */
	private int wild(double x, double z, int voxel) {
		int[] votes = new int[8];
		for (int radius : WILD_RINGS) {
			int found = 0;
			int best = 0;
			int most = 0;
			boolean bare = false;
			for (int i = 0; i < 8; i++) {
				// Far rings read coarser cover, at least radius / 16; cover() turns rivers into
				// 80, so they never vote.
				int code = cover(x + RING_X[i] * radius, z + RING_Z[i] * radius, Math.max(voxel, radius / 16));
				if (code == 60) bare = true;
				if (code != 50 && code != 80 && code != 0 && code != 60) {
					int same = 1;
					for (int j = 0; j < found; j++) {
						if (votes[j] == code) same++;
					}
					votes[found++] = code;
					// On a tie, the code that first reached the count wins.
					if (same > most) {
						most = same;
						best = code;
					}
				}
			}
			if (found > 0) return best == 10 ? 1 : best;
			if (bare) return 60;
		}
		return 0;
	}

	/** Cover samples: kind 0 land, 1 raised water, 2 water at sea level or on a flat, 3 no data. */
	private record Survey(float[] metres, byte[] kind, double relief) {}

	/**
	 * Samples the wild cover at a domain-warped, per-block jittered point.
	 */
	private int townWild(int x, int z, int voxel) {
		// Two octaves of warp per component.
		double warpE = warpX.method_15433(x / 160.0 - 21.3, z / 160.0 + 6.2) * 48.0
				+ warpX.method_15433(x / 41.0 + 3.7, z / 41.0 - 12.9) * 14.0;
		double warpN = warpZ.method_15433(x / 160.0 - 21.3, z / 160.0 + 6.2) * 48.0
				+ warpZ.method_15433(x / 41.0 + 3.7, z / 41.0 - 12.9) * 14.0;
		// The grain jitter adds up to 4 blocks each way on top of the warp.
		return wild(x + warpE + grain(x, z, 5525335L) * 2,
				z + warpN + grain(x, z, 5525338L) * 2, voxel);
	}

	/**
	 * Per-block jitter in -2..2, salted per use.
	 */
	private int grain(int x, int z, long salt) {
		// floorMod keeps the value in 0..4 even for a negative mix, so the jitter is -2..2.
		return Math.floorMod(mix(x, salt, z), 5) - 2;
	}

	/**
	 * Cover at a block; at single-block voxels the cover of a jittered
	 * neighbour wins unless it is water or no data.
	 */
	private int groundCover(int x, int z, int voxel) {
		int detail = cover(x, z, voxel);
		if (voxel > 1) {
			return detail;
		}
		int decoy = cover(x + grain(x, z, 4674126L), z + grain(x, z, 4674138L), voxel);
		// Codes 80 and 0 never win from the neighbour; the block's own cover is kept.
		return decoy != 80 && decoy != 0 ? decoy : detail;
	}

	/**
	 * Whether at least two of the four axis directions at reach show
	 * built-up cover.
	 */
	private boolean inTown(double x, double z, int voxel) {
		// Reach is at least 40 blocks and grows with voxel size; voxel 64 reaches 128.
		int reach = Math.max(40, voxel * 2);
		int built = 0;
		for (int direction = 0; direction < 8; direction += 2) {
			if (cover(x + RING_X[direction] * reach, z + RING_Z[direction] * reach, voxel) == 50) {
				built++;
			}
		}
		return built >= 2;
	}

	private final ConcurrentHashMap<Long, Boolean> openSea = new ConcurrentHashMap<>();
	private static final int WATER_CELL = 1024;
	private static final int WATER_ZOOM = 12;
	private static final int WATER_OVERVIEW = 2;
	private static final int WATER_SAMPLES = 16;
	private static final int BANK = 4;
	private static final int DIP = 2;
	private static final double MOUNTAINS = 100.0;

	/**
	 * Whether a point below sea level is sea: cover code 0 always is, water
	 * cover (and deeper wet cover) only where it connects to open sea.
	 */
	private boolean offshore(int x, int z, double metres, int voxel) {
		// The negated test also lets NaN metres through as below sea level.
		if (cover != null && !(metres >= 0.0)) {
			int code = cover(x, z, voxel);
			if (code == 0) {
				return true;
			}
			// Code 80 counts at any depth below zero; codes 90, 60 and 95 count only deeper than
			// one metre.
			boolean wet = code == 80 || metres < -1.0 && (code == 90 || code == 60 || code == 95);
			return wet && joinsOpenSea(x, z);
		}
		return false;
	}

	/**
	 * Breadth-first search over 256-block water cells for a cell with cover
	 * code 0; results are cached per cell.
	 */
	private boolean joinsOpenSea(int x, int z) {
		// Cell x sits in the high 32 bits and cell z in the low 32; the mask keeps a negative z
		// from filling the high bits with ones.
		long start = (long) Math.floorDiv(x, 256) << 32 | Math.floorDiv(z, 256) & 0xffffffffL;
		Boolean known = openSea.get(HashCommon.mix(start));
		if (known != null) {
			return known;
		}
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		Long2IntOpenHashMap steps = new Long2IntOpenHashMap();
		LongArrayList crossed = new LongArrayList();
		queue.enqueue(start);
		steps.put(start, 0);
		boolean found = false;
		boolean cut = false;
		while (!queue.isEmpty() && !found) {
			long cell = queue.dequeueLong();
			int cx = (int) (cell >> 32);
			int cz = (int) cell;
			int step = steps.get(cell);
			// Each cell is sampled at its centre with a 256-block voxel.
			int code = cover(cx * 256.0 + 128.0, cz * 256.0 + 128.0, 256);
			if (code != 80 && code != 0) {
				continue;
			}
			crossed.add(cell);
			if (code == 0) {
				found = true;
				break;
			}
			// Cells 512 steps out are not expanded, and the search is marked cut.
			if (step >= 512) {
				cut = true;
				continue;
			}
			for (int k = 0; k < 8 && !found; k += 2) {
				// Only even ring indices are used, where the casts give exact steps of -1, 0 or 1.
				long next = (long) (cx + (int) RING_X[k]) << 32 | cz + (int) RING_Z[k] & 0xffffffffL;
				if (!steps.containsKey(next)) {
					Boolean result = openSea.get(HashCommon.mix(next));
					// A neighbour cached as open sea ends the search; one cached as landlocked is
					// still walked again.
					if (result != null && result) {
						found = true;
					} else {
						steps.put(next, step + 1);
						queue.enqueue(next);
					}
				}
			}
		}
		// The whole cache is dropped once it passes 1048576 entries.
		if (openSea.size() > 1048576) {
			openSea.clear();
		}
		// The start cell is not water, so it alone is cached as landlocked.
		if (crossed.isEmpty()) {
			openSea.put(HashCommon.mix(start), false);
		}
		// A search cut short only caches the cells near its start as landlocked.
		for (int i = 0; i < crossed.size(); i++) {
			long cell = crossed.getLong(i);
			// A search cut at 512 steps may have stopped short of open sea, so only cells within
			// 256 steps of the start are cached as landlocked; a found result is cached for every
			// crossed cell.
			if (found || !cut || steps.get(cell) <= 256) {
				openSea.put(HashCommon.mix(cell), found);
			}
		}
		return found && !crossed.isEmpty();
	}

	/**
	 * The surface Y of a lake at a column, blended from the coarse water
	 * cells around it and the finer reach samples, bounded by the local
	 * ground.
	 */
	private int lakeSurface(GlobalElevation dem, double x, double z, int voxel) {
		double r = Math.max(8, voxel);
		double lowest = dem.metres(x + 0.5, z + 0.5);
		lowest = Math.min(lowest, Math.min(dem.metres(x + 0.5 + r, z + 0.5), dem.metres(x + 0.5 - r, z + 0.5)));
		lowest = Math.min(lowest, Math.min(dem.metres(x + 0.5, z + 0.5 + r), dem.metres(x + 0.5, z + 0.5 - r)));
		int local = class_3532.method_15357(62.5 + lowest);
		double wx = x + (warpX.method_15433(x / 70.0, z / 70.0) + 0.5 * warpX.method_15433(x / 23.0, z / 23.0)) * 14.0;
		double wz = z + (warpZ.method_15433(x / 70.0, z / 70.0) + 0.5 * warpZ.method_15433(x / 23.0, z / 23.0)) * 14.0;
		// Subtracting 0.5 puts cell centres at whole values: wx = 1536 gives fx = 1.0, so cell 1
		// gets full weight.
		double fx = wx / 1024.0 - 0.5;
		double fz = wz / 1024.0 - 0.5;
		int ix = class_3532.method_15357(fx);
		int iz = class_3532.method_15357(fz);
		double tx = fx - ix;
		double tz = fz - iz;
		double sum = 0.0;
		double weight = 0.0;
		double relief = 0.0;
		double top = Double.NEGATIVE_INFINITY;
		GlobalElevation survey = elevation(12, voxel);
		double r2 = Math.max(24, voxel);
		double floor = Math.min(lowest, survey.metres(x + 0.5, z + 0.5));
		floor = Math.min(floor, Math.min(survey.metres(x + 0.5 + r2, z + 0.5), survey.metres(x + 0.5 - r2, z + 0.5)));
		floor = Math.min(floor, Math.min(survey.metres(x + 0.5, z + 0.5 + r2), survey.metres(x + 0.5, z + 0.5 - r2)));
		// Each of the four surrounding cells offers its lowest reach level not far below the floor.
		double[] offered = new double[4];
		boolean[] drownedOffer = new boolean[4];
		for (int c = 0; c < 4; c++) {
			offered[c] = Double.NaN;
			WaterCell cell = waterCell(ix + (c & 1), iz + (c >> 1));
			if (cell.samples != 0) {
				relief = Math.max(relief, cell.relief);
				Reaches reaches = reachLevels(ix + (c & 1), iz + (c >> 1));
				int pick = reaches.levels.length - 1;
				for (int k = 0; k < reaches.levels.length; k++) {
					// Takes the first reach level no more than 8 below the floor, else the last
					// level.
					if (reaches.levels[k] >= floor - 8.0) {
						pick = k;
						break;
					}
				}
				offered[c] = reaches.levels[pick];
				drownedOffer[c] = reaches.drownedLevels[pick];
			}
		}
		// NaN offers compare false, so absent cells never grant room.
		boolean room = false;
		for (double level : offered) {
			room |= level <= floor + 4.0;
		}
		for (double level : offered) {
			// When some cell offers a level within 4 above the floor, higher offers are ignored;
			// otherwise the highest offer wins.
			if (!Double.isNaN(level) && (!room || level <= floor + 4.0)) {
				top = Math.max(top, level);
			}
		}
		for (int c = 0; c < 4; c++) {
			// Only offers from top down to 8 below it are blended.
			if (!Double.isNaN(offered[c]) && !(offered[c] < top - 8.0) && !(offered[c] > top)) {
				int i = c & 1;
				int j = c >> 1;
				WaterCell cell = waterCell(ix + i, iz + j);
				// Bilinear weight scaled by sample count; the 1e-06 keeps a cell on the far edge,
				// where its bilinear factor is zero, from dropping out.
				double w = ((i == 0 ? 1.0 - tx : tx) * (j == 0 ? 1.0 - tz : tz) + 1e-06) * cell.samples;
				sum += offered[c] * w;
				weight += w;
			}
		}
		double level = weight == 0.0 ? Double.NaN : sum / weight;
		boolean drowned = false;
		for (int c = 0; c < 4; c++) {
			drowned |= drownedOffer[c] && offered[c] == top;
		}
		// Finer reach samples on a 64-block grid override the cell blend where present.
		double spacing = 64.0;
		double sx = wx / spacing - 0.5;
		double sz = wz / spacing - 0.5;
		int bx = class_3532.method_15357(sx);
		int bz = class_3532.method_15357(sz);
		int found = 0;
		double nearest = 2.25;
		double near = Double.NaN;
		double[] heights = new double[16];
		double[] distances = new double[16];
		boolean drownedNear = false;
		boolean fallingNear = false;
		double drownedBy = Double.NaN;
		for (int dj = -1; dj <= 2; dj++) {
			for (int di = -1; di <= 2; di++) {
				int si = bx + di;
				int sj = bz + dj;
				// 16 samples at 64 blocks span one 1024-block reach cell; si = -1 maps to reach
				// cell -1, column 15.
				int k = Math.floorMod(sj, 16) * 16 + Math.floorMod(si, 16);
				Reaches reaches = reachLevels(Math.floorDiv(si, 16), Math.floorDiv(sj, 16));
				float height = reaches.samples[k];
				double d2 = (sx - si) * (sx - si) + (sz - sj) * (sz - sj);
				// Bit k lives in word k >> 6 at position k & 63.
				if (!Float.isNaN(height) && (reaches.drowned[k >> 6] >>> (k & 0x3f) & 1L) != 0L) {
					// The lowest drowned sample anywhere in the 4x4 window caps the level later,
					// whatever its distance.
					drownedBy = Double.isNaN(drownedBy) ? height : Math.min(drownedBy, height);
				}
				// Only samples within 1.5 grid steps, 96 blocks, are blended.
				if (!Float.isNaN(height) && !(d2 >= 2.25)) {
					heights[found] = height;
					distances[found++] = d2;
					if (d2 < nearest) {
						nearest = d2;
						near = height;
						drownedNear = (reaches.drowned[k >> 6] >>> (k & 0x3f) & 1L) != 0L;
						fallingNear = (reaches.falling[k >> 6] >>> (k & 0x3f) & 1L) != 0L;
					}
				}
			}
		}
		if (found > 0) {
			sum = 0.0;
			weight = 0.0;
			// The cell blend keeps a small 0.05 weight only when it lies within 8 of the nearest
			// sample.
			if (!Double.isNaN(level) && Math.abs(level - near) <= 8.0) {
				sum = level * 0.05;
				weight = 0.05;
			}
			for (int k = 0; k < found; k++) {
				if (!(Math.abs(heights[k] - near) > 8.0)) {
					// Weight falls to zero at the 1.5-step edge; the nearest sample always passes
					// the 8-metre test, so weight is never zero at the division.
					double w = (2.25 - distances[k]) * (2.25 - distances[k]);
					sum += heights[k] * w;
					weight += w;
				}
			}
			level = sum / weight;
			drowned = drownedNear;
		} else {
			fallingNear = false;
		}
		if (found == 0) {
			drowned = false;
		}
		if (!drowned && !Double.isNaN(drownedBy) && !Double.isNaN(level) && level > drownedBy) {
			level = drownedBy;
			drowned = true;
		}
		if (Double.isNaN(level)) {
			return local;
		}
		int surface = class_3532.method_15357(62.5 + level);
		// Falling water keeps its surface without the ground bounds below.
		if (fallingNear) {
			return surface;
		}
		if (relief > MOUNTAINS && !drowned) {
			surface = Math.max(surface, local - 2);
		}
		// Undrowned water below 62 is lifted toward 62, but not above 2 under the local ground.
		if (!drowned && surface < 62) {
			surface = Math.max(surface, Math.min(62, local - 2));
		}
		// Undrowned water never sits more than 4 above the local ground level.
		return drowned ? surface : Math.min(surface, local + 4);
	}

	/**
	 * The largest relief of the four water cells around a point.
	 */
	private double relief(double x, double z) {
		int ix = class_3532.method_15357(x / 1024.0 - 0.5);
		int iz = class_3532.method_15357(z / 1024.0 - 0.5);
		double relief = 0.0;
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 2; i++) {
				relief = Math.max(relief, waterCell(ix + i, iz + j).relief);
			}
		}
		return relief;
	}

	private final ConcurrentHashMap<Long, WaterCell> waterCells = new ConcurrentHashMap<>();
	private static final int REACH = 3;
	private static final double DROP = 8.0;

	/**
	 * A water cell: the lower-quartile level of its inland water samples,
	 * their count, the surveyed relief and the sea mask. Fewer than four
	 * samples publish no level.
	 */
	private WaterCell waterCell(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xffffffffL);
		WaterCell known = waterCells.get(key);
		if (known != null) {
			return known;
		}
		Survey survey = survey(cx, cz);
		long[] sea = seaSamples(cx, cz, survey);
		double[] water = new double[survey.metres.length];
		int count = 0;
		for (int k = 0; k < water.length; k++) {
			// Sea samples above half a metre are left out of the inland level.
			boolean raisedSea = (sea[k >> 6] >>> (k & 0x3f) & 1L) != 0L && survey.metres[k] > 0.5;
			if ((survey.kind[k] == 1 || survey.kind[k] == 2) && !raisedSea) {
				water[count++] = survey.metres[k];
			}
		}
		WaterCell cell;
		// A zero sample count marks the cell as having no level; lakeSurface skips such cells.
		if (count < 4) {
			cell = new WaterCell(0.0, 0, survey.relief, sea);
		} else {
			Arrays.sort(water, 0, count);
			// Lower quartile: with 10 samples, index 2, the third lowest.
			cell = new WaterCell(water[count / 4], count, survey.relief, sea);
		}
		if (waterCells.size() > 1048576) {
			waterCells.clear();
		}
		// If another thread stored this cell first, its entry stays and this call returns its own
		// result.
		waterCells.putIfAbsent(key, cell);
		return cell;
	}

	private static final boolean FAST_REACH = !"false".equals(System.getProperty("lordalix.far.fastReach"));

	/**
	 * A fixed-capacity queue that never grows; it resets to the start of its
	 * array whenever it empties.
	 */
	private static final class Flood extends IntArrayFIFOQueue {
		private final int[] items;
		private int head;
		private int tail;

		Flood(int capacity) {
			// The parent's own storage stays empty; every queue operation here uses items.
			super(0);
			items = new int[capacity];
		}

		@Override
		public void enqueue(int x) {
			// Never grows: the capacity must cover every enqueue made since the queue last
			// emptied, or this throws.
			items[tail++] = x;
		}

		@Override
		public int dequeueInt() {
			if (head == tail) {
				throw new NoSuchElementException();
			}
			int x = items[head++];
			// Rewinding once empty lets long runs of enqueue and dequeue pairs reuse the start of
			// the array.
			if (head == tail) {
				tail = 0;
				head = 0;
			}
			return x;
		}

		public int size() {
			return tail - head;
		}

		@Override
		public boolean isEmpty() {
			return head == tail;
		}

		public void clear() {
			tail = 0;
			head = 0;
		}
	}

	private final ConcurrentHashMap<Long, Reaches> reaches = new ConcurrentHashMap<>();
	private static final int REACH_SAMPLES = 3;
	private static final double NEAR = 1.5;
	private static final double WANDER = 14.0;
	private static final int DROWNED_CROSSINGS = 3;
	private static final int SHORE_REACH = 24;
	private static final int SHORE_POINTS = 16;
	private static final int FALL_POOL = 8;
	private static final int FACE = 64;
	private static final double FALL = 20.0;
	private static final int ENCLOSED = 6;
	private static final int DROWNED_SHORE = 12;

	private record Reaches(double[] levels, boolean[] drownedLevels, float[] samples, long[] drowned, long[] falling,
			@Nullable float[] drownedLand) {}

	/**
	 * Finds wide inland water bodies that cross at least three steep level
	 * changes, gives each the median of its shore heights, spreads that level
	 * over adjoining drowned water, and refines the central 16x16 samples from
	 * the nearby shore. Returns null when no such body exists.
	 */
	@Nullable
	private float[] drownedGround(int cx, int cz, int span, float[] water, float[] ground, Runnable dryGround,
			boolean[] seaAt, IntArrayFIFOQueue queue) {
		float[] sunk = null;
		boolean grounded = false;
		int[] owner = null;
		boolean[] seen = new boolean[span * span];
		IntArrayList body = new IntArrayList();
		DoubleArrayList shores = new DoubleArrayList();
		FloatArrayList levels = new FloatArrayList();
		for (int start = 0; start < span * span; start++) {
			if (!seen[start] && !Float.isNaN(water[start]) && !seaAt[start]
					&& wideWater(water, span, start % span, start / span)) {
				seen[start] = true;
				queue.enqueue(start);
				body.clear();
				int crossings = 0;
				while (!queue.isEmpty()) {
					int at = queue.dequeueInt();
					int i = at % span;
					int j = at / span;
					body.add(at);
					// Narrow water joins the body but does not spread it further.
					if (!wideWater(water, span, i, j)) {
						continue;
					}
					for (int d = 0; d < 8; d += 2) {
						int ni = i + (int) RING_X[d];
						int nj = j + (int) RING_Z[d];
						int n = nj * span + ni;
						if (ni >= 0 && nj >= 0 && ni < span && nj < span && !seen[n] && !Float.isNaN(water[n])
								&& !seaAt[n]) {
							// A jump of more than 8 between neighbouring water samples counts as a
							// crossing only into wide water; narrow water past a jump stays unseen
							// for later starts.
							if (Math.abs(water[n] - water[at]) > 8.0) {
								if (!wideWater(water, span, ni, nj)) {
									continue;
								}
								crossings++;
							}
							seen[n] = true;
							queue.enqueue(n);
						}
					}
				}
				if (crossings >= 3) {
					if (!grounded) {
						// Runs at most once, and before the first shore height is read.
						dryGround.run();
						grounded = true;
					}
					shores.clear();
					for (int m = 0; m < body.size(); m++) {
						int at = body.getInt(m);
						int i = at % span;
						int j = at / span;
						for (int d = 0; d < 8; d += 2) {
							int ni = i + (int) RING_X[d];
							int nj = j + (int) RING_Z[d];
							if (ni >= 0 && nj >= 0 && ni < span && nj < span && !Float.isNaN(ground[nj * span + ni])) {
								shores.add(shoreHeight(cx, cz, i, j, ni, nj));
							}
						}
					}
					if (!shores.isEmpty()) {
						double[] around = shores.toDoubleArray();
						Arrays.sort(around);
						if (sunk == null) {
							sunk = new float[span * span];
							Arrays.fill(sunk, Float.NaN);
							owner = new int[span * span];
							Arrays.fill(owner, -1);
						}
						for (int m = 0; m < body.size(); m++) {
							// With an even count of shore heights this takes the upper of the two
							// middle values.
							sunk[body.getInt(m)] = (float) around[around.length / 2];
							// This is the index the body's level gets in levels just below.
							owner[body.getInt(m)] = levels.size();
						}
						levels.add((float) around[around.length / 2]);
					}
				}
			}
		}
		if (sunk == null) {
			return null;
		}
		for (int at = 0; at < span * span; at++) {
			if (owner[at] >= 0) {
				queue.enqueue(at);
			}
		}
		while (!queue.isEmpty()) {
			int at = queue.dequeueInt();
			int i = at % span;
			int j = at / span;
			float level = sunk[at] = levels.getFloat(owner[at]);
			for (int d = 0; d < 8; d += 2) {
				int ni = i + (int) RING_X[d];
				int nj = j + (int) RING_Z[d];
				int n = nj * span + ni;
				// Drowned water spreads only into non-sea water no more than 4 above the body
				// level that also passes drownedShores; owner is claimed before enqueueing, so
				// each sample is queued at most once.
				if (ni >= 0 && nj >= 0 && ni < span && nj < span && !Float.isNaN(water[n]) && !seaAt[n] && owner[n] < 0
						&& !(water[n] > level + 4.0F) && drownedShores(cx, cz, span, ground, ni, nj, level)) {
					owner[n] = owner[at];
					queue.enqueue(n);
				}
			}
		}
		// Only the central 16x16 samples, indices 48 to 63, are refined, so span must be at least
		// 64.
		int first = 48;
		int last = first + 16;
		for (int b = 0; b < levels.size(); b++) {
			shores.clear();
			body.clear();
			for (int at = 0; at < span * span; at++) {
				if (owner[at] == b) {
					int i = at % span;
					int j = at / span;
					for (int d = 0; d < 8; d += 2) {
						int ni = i + (int) RING_X[d];
						int nj = j + (int) RING_Z[d];
						if (ni >= 0 && nj >= 0 && ni < span && nj < span && !Float.isNaN(ground[nj * span + ni])) {
							shores.add(shoreHeight(cx, cz, i, j, ni, nj));
							// Here body holds one entry per shore height, parallel to shores, so
							// index q gives the position of shore q.
							body.add(at);
						}
					}
				}
			}
			if (!shores.isEmpty()) {
				double[] near = shores.toDoubleArray();
				double[] all = near.clone();
				Arrays.sort(all);
				double middle = all[all.length / 2];
				int under;
				for (under = 0; under < all.length && all[under] < middle - 20.0; under++) {}
				// At least 16 shores more than 20 below the median mark a low pool, whose level is
				// the median of those low shores; 40 low shores take sorted index 20.
				double pool = under >= 16 ? all[under / 2] : Double.NaN;
				for (int j = first; j < last; j++) {
					for (int i = first; i < last; i++) {
						int at = j * span + i;
						int count = 0;
						if (owner[at] == b) {
							// Shore heights within 24 samples of this point.
							for (int q = 0; q < body.size(); q++) {
								int pi = body.getInt(q) % span - i;
								int pj = body.getInt(q) / span - j;
								// 576 is 24 squared, so only shores within 24 samples count.
								if (pi * pi + pj * pj <= 576) {
									near[count++] = shores.getDouble(q);
								}
							}
							// Fewer than 16 nearby shores fall back to the body median.
							if (count < 16) {
								sunk[at] = (float) middle;
							} else {
								Arrays.sort(near, 0, count);
								sunk[at] = (float) (near[count / 2] < middle - 20.0 && !Double.isNaN(pool) ? pool
										: class_3532.method_15350(near[count / 2], middle - 4.0, middle + 4.0));
							}
						}
					}
				}
			}
		}
		return sunk;
	}

	/** Small pieces of water (under 8 cells, cells joined where their heights differ by at
	 * most 8) of at most 64 cells that touch at least two large pieces whose levels lie 20 or
	 * more apart: each of their cells within 4 of that range gets the nearest of those levels.
	 * Every other cell is NaN; null when no cell qualifies. */
	@Nullable
	private static float[] fallingWater(int span, float[] water, @Nullable float[] sunk, boolean[] seaAt,
										IntArrayFIFOQueue queue) {
		int count = span * span;
		float[] height = new float[count];
		for (int at = 0; at < count; at++)
			height[at] = seaAt[at] ? Float.NaN : sunk != null && !Float.isNaN(sunk[at]) ? sunk[at] : water[at];
		int[] piece = new int[count];
		Arrays.fill(piece, -1);
		IntArrayList sizes = new IntArrayList();
		IntArrayList members = new IntArrayList();
		FloatArrayList levels = new FloatArrayList();
		float[] heights = new float[count];
		// Label the pieces and keep each one's lower-quartile height as its level.
		for (int start = 0; start < count; start++) {
			if (piece[start] < 0 && !Float.isNaN(height[start])) {
				int id = sizes.size();
				int size = 0;
				piece[start] = id;
				// The queue must be empty on entry. Every loop drains it, so it is also empty on
				// return.
				queue.enqueue(start);
				while (!queue.isEmpty()) {
					int at = queue.dequeueInt();
					int i = at % span, j = at / span;
					heights[size++] = height[at];
					for (int dj = -1; dj <= 1; dj++)
						for (int di = -1; di <= 1; di++) {
							int ni = i + di, nj = j + dj;
							// n may be out of range or wrap into another row, but it is only read
							// after the bounds test passes.
							int n = nj * span + ni;
							if (ni >= 0 && nj >= 0 && ni < span && nj < span && piece[n] < 0 && !Float.isNaN(height[n])
									&& !(Math.abs(height[n] - height[at]) > 8.0)) {
								piece[n] = id;
								queue.enqueue(n);
							}
						}
				}
				Arrays.sort(heights, 0, size);
				sizes.add(size);
				// This is the lower quartile: for a piece of 10 cells it is the sorted height at
				// index 2. heights is reused, and only its first size entries belong to this
				// piece.
				levels.add(heights[size / 4]);
			}
		}
		float[] falling = null;
		boolean[] seen = new boolean[count];
		FloatArrayList beside = new FloatArrayList();
		// Join touching small pieces and collect the levels of the large pieces around them.
		for (int start = 0; start < count; start++) {
			// The second pass ignores height, so any touching small pieces form one group. seen
			// keeps each cell in only one group.
			if (!seen[start] && piece[start] >= 0 && sizes.getInt(piece[start]) < 8) {
				seen[start] = true;
				queue.enqueue(start);
				members.clear();
				beside.clear();
				while (!queue.isEmpty()) {
					int at = queue.dequeueInt();
					int i = at % span, j = at / span;
					members.add(at);
					for (int dj = -1; dj <= 1; dj++)
						for (int di = -1; di <= 1; di++) {
							int ni = i + di, nj = j + dj;
							int n = nj * span + ni;
							if (ni >= 0 && nj >= 0 && ni < span && nj < span && piece[n] >= 0) {
								if (sizes.getInt(piece[n]) >= 8) {
									// Levels are kept distinct, so two large pieces at the same
									// level count only once toward the two needed.
									if (!beside.contains(levels.getFloat(piece[n]))) beside.add(levels.getFloat(piece[n]));
								} else if (!seen[n]) {
									seen[n] = true;
									queue.enqueue(n);
								}
							}
						}
				}
				if (members.size() <= 64 && beside.size() >= 2) {
					float low = Float.POSITIVE_INFINITY, high = Float.NEGATIVE_INFINITY;
					for (int k = 0; k < beside.size(); k++) {
						low = Math.min(low, beside.getFloat(k));
						high = Math.max(high, beside.getFloat(k));
					}
					// Example: large levels 100 and 130 lie 30 apart, so cells from 96 to 134 are
					// assigned. A cell at 112 takes 100 (12 away, against 18). On a tie, the level
					// met first is kept.
					if (!(high - low < 20.0)) {
						for (int m = 0; m < members.size(); m++) {
							int at = members.getInt(m);
							if (!(height[at] < low - 4.0F) && !(height[at] > high + 4.0F)) {
								float nearest = Float.NaN;
								for (int k = 0; k < beside.size(); k++)
									if (Float.isNaN(nearest) || Math.abs(beside.getFloat(k) - height[at])
											< Math.abs(nearest - height[at]))
										nearest = beside.getFloat(k);
								// The array is allocated on first use, so null comes back when
								// nothing qualifies.
								if (falling == null) {
									falling = new float[count];
									Arrays.fill(falling, Float.NaN);
								}
								falling[at] = nearest;
							}
						}
					}
				}
			}
		}
		return falling;
	}

	/** For the inner 16x16 starting at {@code first}: a ground cell lower than the water met
	 * within six cells along at least two axes, and walled on all four axes by ground or water
	 * at least that high, gets the highest such water level. Every other cell is NaN. */
	private static float[] drownedLand(int span, int first, float[] ground, float[] sunk) {
		// The inner block needs first + 16 <= span.
		float[] land = new float[256];
		Arrays.fill(land, Float.NaN);
		for (int j = 0; j < 16; j++)
			for (int i = 0; i < 16; i++) {
				int at = (j + first) * span + i + first;
				if (Float.isNaN(ground[at])) continue;
				float[] wall = new float[4];
				int wet = 0;
				float level = Float.NaN;
				for (int d = 0; d < 4; d++) {
					wall[d] = Float.NaN;
					for (int step = 1; step <= 6; step++) {
						// RING values are cast to int. Only even indices are used here, where the
						// values are exactly 0 or plus or minus 1.
						int ni = i + first + (int) RING_X[2 * d] * step, nj = j + first + (int) RING_Z[2 * d] * step;
						if (ni < 0 || nj < 0 || ni >= span || nj >= span) break;
						int n = nj * span + ni;
						if (!Float.isNaN(sunk[n])) {
							wet++;
							level = Float.isNaN(level) ? sunk[n] : Math.max(level, sunk[n]);
							// Reaching water closes the axis outright. Ground closes it only if
							// its highest point before the walk ends is at least the level.
							wall[d] = Float.POSITIVE_INFINITY;
							break;
						}
						if (Float.isNaN(ground[n])) break;
						wall[d] = Math.max(Float.isNaN(wall[d]) ? Float.NEGATIVE_INFINITY : wall[d], ground[n]);
					}
				}
				int closed = 0;
				for (int d = 0; d < 4; d++)
					if (!Float.isNaN(wall[d]) && wall[d] >= level) closed++;
				if (wet >= 2 && closed == 4 && ground[at] < level) land[j * 16 + i] = level;
			}
		return land;
	}

	/** The drowned water level at a block, from the four 64-block samples around it: positive
	 * when all four are under water (banks at least as high count as under), negative when only
	 * some are, NaN when none are. */
	private double drownedLevel(int x, int z) {
		double spacing = 64.0;
		int sx = class_3532.method_15357(x / spacing - 0.5), sz = class_3532.method_15357(z / spacing - 0.5);
		if (!mayDrown(Math.floorDiv(sx, 16), Math.floorDiv(sz, 16))) return Double.NaN;
		if (FAST_DROWNED && !mayBeDrowned(sx, sz)) return Double.NaN;
		// Only the cell holding (sx, sz) is asked here, and a null drownedLand there ends the
		// lookup.
		if (reachLevels(Math.floorDiv(sx, 16), Math.floorDiv(sz, 16)).drownedLand == null) return Double.NaN;
		int under = 0, banks = 0;
		double level = Double.NaN;
		float[] heights = new float[4];
		for (int c = 0; c < 4; c++) {
			int nx = sx + (c & 1), nz = sz + (c >> 1);
			// Samples are grouped 16 to a cell. floorDiv and floorMod keep the cell and index
			// right for negative sample numbers; for example, sample -1 is index 15 of cell -1.
			int n = Math.floorMod(nz, 16) * 16 + Math.floorMod(nx, 16);
			Reaches near = reachLevels(Math.floorDiv(nx, 16), Math.floorDiv(nz, 16));
			Survey survey = survey(Math.floorDiv(nx, 16), Math.floorDiv(nz, 16));
			heights[c] = survey.kind[n] == 0 ? survey.metres[n] : Float.NaN;
			// The drowned bit takes precedence; drownedLand is consulted only when that bit is
			// clear.
			float found = (near.drowned[n >> 6] >>> (n & 63) & 1) != 0 ? near.samples[n]
					: near.drownedLand != null ? near.drownedLand[n] : Float.NaN;
			if (!Float.isNaN(found)) {
				under++;
				level = Double.isNaN(level) ? found : Math.max(level, found);
			}
		}
		for (int c = 0; c < 4 && under > 0; c++)
			if (!Float.isNaN(heights[c]) && heights[c] >= level) banks++;
		// A ground sample at least as high as the level counts as a bank. When every sample is
		// either under water or a bank, and at least one is a bank, the block counts as fully
		// under.
		if (under > 0 && under + banks == 4 && banks > 0) under = 4;
		// The level is raised to at least 0.001 so the sign still tells full cover (positive) from
		// partial cover (negative), even for levels at or below zero.
		return under == 4 ? Math.max(0.001, level) : under > 0 ? -Math.max(0.001, level) : Double.NaN;
	}

	/** Setting lordalix.far.fastDrowned to false skips the cover prefilter {@link #mayBeDrowned}. */
	private static final boolean FAST_DROWNED = !"false".equals(System.getProperty("lordalix.far.fastDrowned"));
	private static final int DROWN_GAP = 6;

	/** Cheap cover test for the four samples at and beside (sx, sz): true when one of them is
	 * water, or one that is not unclassified has water within {@link #DROWN_GAP} pixels along
	 * two of the four axes before an unclassified pixel. */
	private boolean mayBeDrowned(int sx, int sz) {
		// The masks cover a 2x2 block of cells from the cell holding sx - DROWN_GAP. Every tested
		// sample lies between sx - DROWN_GAP and sx + 1 + DROWN_GAP, so this fits only while
		// DROWN_GAP stays at 7 or less; beyond that the index in coverKind leaves 0..3.
		int bx = Math.floorDiv(sx - DROWN_GAP, 16), bz = Math.floorDiv(sz - DROWN_GAP, 16);
		// Masks of the up to four cells touched, fetched once each.
		long[][] masks = new long[4][];
		for (int c = 0; c < 4; c++) {
			int nx = sx + (c & 1), nz = sz + (c >> 1);
			byte kind = coverKind(masks, bx, bz, nx, nz);
			if (kind == WET) return true;
			// Unclassified samples are not tested further.
			if (kind == OPEN) continue;
			int ways = 0;
			for (int d = 0; d < 4 && ways < 2; d++)
				for (int step = 1; step <= DROWN_GAP; step++) {
					// A direction counts once water is met. Dry land is walked past, and an
					// unclassified pixel ends the walk.
					byte along = coverKind(masks, bx, bz, nx + (int) RING_X[2 * d] * step, nz + (int) RING_Z[2 * d] * step);
					if (along == WET) {
						ways++;
						break;
					}
					if (along == OPEN) break;
				}
			if (ways >= 2) return true;
		}
		return false;
	}

	private byte coverKind(long[][] masks, int bx, int bz, int sx, int sz) {
		int cx = Math.floorDiv(sx, 16), cz = Math.floorDiv(sz, 16);
		int m = (cz - bz) * 2 + cx - bx;
		long[] mask = masks[m];
		if (mask == null) mask = masks[m] = coverWater(cx, cz);
		int k = Math.floorMod(sz, 16) * 16 + Math.floorMod(sx, 16);
		if ((mask[k >> 6] >>> (k & 63) & 1) != 0) return WET;
		return (mask[NO_SEA.length + (k >> 6)] >>> (k & 63) & 1) != 0 ? OPEN : DRY_LAND;
	}

	private final java.util.concurrent.ConcurrentHashMap<Long, Boolean> mayDrown =
			new java.util.concurrent.ConcurrentHashMap<>();
	/** Cached cover water masks per cell. */
	private final java.util.concurrent.ConcurrentHashMap<Long, long[]> coverWater =
			new java.util.concurrent.ConcurrentHashMap<>();

	/** What {@link #coverKind} reports for one cover pixel. */
	private static final byte DRY_LAND = 0, WET = 1, FLAT = 2, OPEN = 3;

	/** Whether the 7x7 cells around this one hold a 3x3 patch of cover pixels that are all
	 * water. Memoised per cell. */
	private boolean mayDrown(int cx, int cz) {
		long key = HashCommon.mix(((long) cx << 32) | (cz & 0xFFFFFFFFL));
		Boolean known = mayDrown.get(key);
		if (known != null) return known;
		// Seven cells of 16 pixels a side.
		int span = 112;
		boolean[] wet = new boolean[span * span];
		boolean any = false;
		for (int wj = 0; wj <= 6; wj++)
			for (int wi = 0; wi <= 6; wi++) {
				long[] mask = coverWater(cx - 3 + wi, cz - 3 + wj);
				for (int k = 0; k < 256; k++)
					if ((mask[k >> 6] >>> (k & 63) & 1) != 0) {
						wet[(wj * 16 + k / 16) * span + wi * 16 + k % 16] = true;
						any = true;
					}
			}
		boolean found = false;
		// The outer ring is skipped so each 3x3 patch lies inside the window. With no water
		// anywhere, the scan is skipped.
		for (int j = 1; any && !found && j < span - 1; j++)
			for (int i = 1; i < span - 1 && !found; i++) {
				found = true;
				for (int dj = -1; dj <= 1 && found; dj++)
					for (int di = -1; di <= 1; di++)
						if (!wet[(j + dj) * span + i + di]) {
							found = false;
							break;
						}
			}
		// The whole cache is dropped once it passes 2^20 entries. Racing threads may compute the
		// same cell twice, and putIfAbsent keeps the first value stored.
		if (mayDrown.size() > (1 << 20)) mayDrown.clear();
		mayDrown.putIfAbsent(key, found);
		return found;
	}

	private boolean dry(int cx, int cz) {
		long[] mask = coverWater(cx, cz);
		for (int w = 0; w < NO_SEA.length; w++) if (mask[w] != 0) return false;
		return true;
	}

	/** Whether pixel k of the cell is unclassified in the land cover. */
	private boolean open(int cx, int cz, int k) {
		return (coverWater(cx, cz)[NO_SEA.length + (k >> 6)] >>> (k & 63) & 1) != 0;
	}

	/** The cell's sea mask, skipping the water survey where the cover shows no water. */
	private long[] seaOf(int cx, int cz) {
		// NO_SEA is shared by every dry cell, so callers must not write into the returned array.
		return dry(cx, cz) ? NO_SEA : waterCell(cx, cz).sea;
	}

	/** One 1024-block cell's 16x16 cover pixels as bitmasks: water (code 80) in the first
	 * words, unclassified (code 0) in the words after. Memoised. */
	private long[] coverWater(int cx, int cz) {
		long key = HashCommon.mix(((long) cx << 32) | (cz & 0xFFFFFFFFL));
		long[] known = coverWater.get(key);
		if (known != null) return known;
		int words = NO_SEA.length;
		// The mask holds four words (256 bits) of water bits, then four words of unclassified
		// bits. Pixel k = j * 16 + i is bit k & 63 of word k >> 6.
		long[] mask = new long[2 * words];
		double step = 64.0;
		for (int j = 0; j < 16; j++)
			for (int i = 0; i < 16; i++) {
				// Pixels are sampled at their centres, 64 blocks apart, so the 16 pixels of a cell
				// span 1024 blocks.
				var point = grid.geographic(cx * 1024.0 + (i + 0.5) * step, cz * 1024.0 + (j + 0.5) * step);
				int k = j * 16 + i;
				int code = cover.code(point.latitude(), point.longitude(), 2);
				if (code == 80) mask[k >> 6] |= 1L << (k & 63);
				else if (code == 0) mask[words + (k >> 6)] |= 1L << (k & 63);
			}
		// As in mayDrown, the whole cache is dropped once it passes 2^18 entries.
		if (coverWater.size() > (1 << 18)) coverWater.clear();
		coverWater.putIfAbsent(key, mask);
		return mask;
	}

	/** Whether the mean shore height toward the ground neighbours of (i, j) on the four axes
	 * lies no more than 24 below the water level. */
	private boolean drownedShores(int cx, int cz, int span, float[] ground, int i, int j, float level) {
		double sum = 0;
		int count = 0;
		for (int d = 0; d < 8; d += 2) {
			int ni = i + (int) RING_X[d], nj = j + (int) RING_Z[d];
			if (ni < 0 || nj < 0 || ni >= span || nj >= span) continue;
			if (Float.isNaN(ground[nj * span + ni])) continue;
			sum += shoreHeight(cx, cz, i, j, ni, nj);
			count++;
		}
		// With no ground neighbour to measure, the level passes.
		return count == 0 || sum / count >= level - 24;
	}

	/** The ground height where the coast lies between a wet pixel and its dry neighbour, found
	 * by bisecting the land cover between them. */
	private double shoreHeight(int cx, int cz, int wi, int wj, int di, int dj) {
		double step = 64.0;
		// Pixel indices are relative to the 7x7 cell window centred on (cx, cz), the same layout
		// as in mayDrown. Bisection starts with (wi, wj) taken as water.
		double ox = (cx - 3) * 1024.0, oz = (cz - 3) * 1024.0;
		double wet = 0, dry = 1;
		double x0 = ox + (wi + 0.5) * step, z0 = oz + (wj + 0.5) * step;
		double dx = (di - wi) * step, dz = (dj - wj) * step;
		// Four halvings leave a bracket of 1/16 of the pixel gap, which is 4 blocks. If every
		// probe is dry, the ground is read at t = 1/32, 2 blocks from the wet centre.
		for (int step16 = 0; step16 < 4; step16++) {
			double t = (wet + dry) / 2;
			var point = grid.geographic(x0 + dx * t, z0 + dz * t);
			if (cover.code(point.latitude(), point.longitude(), 2) == 80) wet = t;
			else dry = t;
		}
		// The ground at the middle of the last bracket.
		double t = (wet + dry) / 2;
		return plain[12].metres(x0 + dx * t, z0 + dz * t);
	}

	private boolean besideSea(int x, int z) {
		double step = 64.0;

		// Probes the point itself, then eight directions at 128 and at 256 blocks.
		for (int radius = 0; radius <= 256; radius += 128) {
			for (int k = 0; k < 8; k++) {
				// Sample index on the 64-block grid; 16 samples make one cell.
				int dx = class_3532.method_15357((x + RING_X[k] * radius) / step);
				int dz = class_3532.method_15357((z + RING_Z[k] * radius) / step);
				int chunkX = Math.floorDiv(dx, 16);
				int chunkZ = Math.floorDiv(dz, 16);
				int slot = Math.floorMod(dz, 16) * 16 + Math.floorMod(dx, 16);
				// Tests bit slot & 63 of word slot >> 6 in the four-word sea mask.
				if (open(chunkX, chunkZ, slot) || (seaOf(chunkX, chunkZ)[slot >> 6] >>> (slot & 63) & 1L) != 0) {
					return true;
				}

				// At radius 0 every direction lands on the same sample.
				if (radius == 0) {
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Water levels near cell (cx, cz), drawn from the 7 x 7 cells around it. That is span 112
	 * samples, with the centre cell at indices 48 to 63 on each axis.
	 */
	private Reaches reachLevels(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xffff_ffffL);
		Reaches known = reaches.get(key);
		if (known != null) {
			return known;
		}
		int r = 3;
		int span = (2 * r + 1) * 16;
		int first = r * 16;
		int last = first + 16;

		float[] water = new float[span * span];
		float[] ground = new float[span * span];
		boolean[] seaAt = new boolean[span * span];

		boolean[] dryCells = new boolean[(2 * r + 1) * (2 * r + 1)];
		for (int row = 0; row <= 2 * r; row++) {
			for (int col = 0; col <= 2 * r; col++) {
				if (dry(cx - r + col, cz - r + row)) {
					dryCells[row * (2 * r + 1) + col] = true;
					long[] mask = FAST_REACH ? coverWater(cx - r + col, cz - r + row) : null;
					for (int k = 0; k < 256; k++) {
						// Index into the span grid: row 3, column 3, sample 0 lands at 48 * 112 +
						// 48.
						int cell = (row * 16 + k / 16) * span + col * 16 + k % 16;
						water[cell] = ground[cell] = Float.NaN;
						// Reads the words after the first NO_SEA.length of the cached mask, so
						// each coverWater entry must hold at least eight words.
						seaAt[cell] = mask != null
								? (mask[NO_SEA.length + (k >> 6)] >>> (k & 63) & 1L) != 0
								: open(cx - r + col, cz - r + row, k);
					}
					continue;
				}

				Survey survey = survey(cx - r + col, cz - r + row);
				long[] sea = waterCell(cx - r + col, cz - r + row).sea;
				for (int k = 0; k < survey.metres.length; k++) {
					// Sea-mask samples above SEA_METRES are kept out of the water heights.
					boolean raisedSea = (sea[k >> 6] >>> (k & 63) & 1L) != 0 && survey.metres[k] > SEA_METRES;
					int cell = (row * 16 + k / 16) * span + col * 16 + k % 16;
					water[cell] = (survey.kind[k] == 1 || survey.kind[k] == 2) && !raisedSea
							? survey.metres[k] : Float.NaN;
					ground[cell] = survey.kind[k] == 0 ? survey.metres[k] : Float.NaN;
					seaAt[cell] = survey.kind[k] == 3 || (sea[k >> 6] >>> (k & 63) & 1L) != 0;
				}
			}
		}
		IntArrayFIFOQueue queue = FAST_REACH ? new Flood(span * span) : new IntArrayFIFOQueue();

		// Fills in the ground of the dry cells, which the pass above left unread.
		Runnable dryGround = () -> {
			for (int row = 0; row <= 2 * r; row++) {
				for (int col = 0; col <= 2 * r; col++) {
					if (!dryCells[row * (2 * r + 1) + col]) {
						continue;
					}

					Survey survey = survey(cx - r + col, cz - r + row);
					for (int k = 0; k < survey.metres.length; k++) {
						int cell = (row * 16 + k / 16) * span + col * 16 + k % 16;
						ground[cell] = survey.kind[k] == 0 ? survey.metres[k] : Float.NaN;
					}
				}
			}
		};

		float[] sunk = drownedGround(cx, cz, span, water, ground, dryGround, seaAt, queue);
		float[] falls = fallingWater(span, water, sunk, seaAt, queue);
		boolean[] reached = new boolean[span * span];
		double[] heights = new double[span * span];
		DoubleArrayList levels = new DoubleArrayList();
		BooleanArrayList drownedLevels = new BooleanArrayList();
		float[] samples = new float[256];
		long[] drowned = new long[NO_SEA.length];
		long[] falling = new long[NO_SEA.length];
		Arrays.fill(samples, Float.NaN);
		IntArrayList members = new IntArrayList();

		boolean[] marks = FAST_REACH
				? new boolean[span * span]
				: null;
		IntArrayList marked = FAST_REACH ? new IntArrayList() : null;
		for (int zi = first; zi < last; zi++) {
			for (int xi = first; xi < last; xi++) {
				int start = zi * span + xi;
				int k = (zi - first) * 16 + xi - first;

				if (sunk != null && !Float.isNaN(sunk[start])) {
					samples[k] = sunk[start];
					drowned[k >> 6] |= 1L << (k & 63);
					// Drowned and falling levels are added once per distinct value, while levels
					// from the fills below are not deduplicated. drownedLevels stays index-aligned
					// with levels.
					if (!levels.contains(sunk[start])) {
						levels.add(sunk[start]);
						drownedLevels.add(true);
					}
					continue;
				}

				if (falls != null && !Float.isNaN(falls[start])) {
					samples[k] = falls[start];
					falling[k >> 6] |= 1L << (k & 63);
					if (!levels.contains(falls[start])) {
						levels.add(falls[start]);
						drownedLevels.add(false);
					}
					continue;
				}

				if (reached[start] || Float.isNaN(water[start])) {
					continue;
				}

				// With FAST_REACH one array is reused, and only the cells marked by the previous
				// fill are reset. The cost then follows the size of the last body rather than span
				// * span.
				boolean[] joined = marks != null ? marks : new boolean[span * span];
				if (marked != null) {
					for (int m = 0; m < marked.size(); m++) {
						joined[marked.getInt(m)] = false;
					}
					marked.clear();
					marked.add(start);
				}

				joined[start] = true;
				queue.enqueue(start);
				int count = 0;
				int own = 0;

				members.clear();
				while (!queue.isEmpty()) {
					int cell = queue.dequeueInt();
					int x = cell % span;
					int z = cell / span;
					// heights gets one entry per dequeued cell. Each cell is queued once per fill,
					// so count never exceeds span * span.
					heights[count++] = water[cell];
					boolean inside = x >= first && x < last && z >= first && z < last;
					if (inside && !reached[cell]) {
						reached[cell] = true;
						own++;
						members.add((z - first) * 16 + x - first);
					}

					/* Outside the centre cell the fill spreads only from cells wholly surrounded by water. */
					if (!inside && !wideWater(water, span, x, z)) {
						continue;
					}

					// Only even directions are walked: their RING values are exactly 1, 0 or -1,
					// while a diagonal 0.7071 would cast to 0 and land back on the cell itself.
					for (int d = 0; d < 8; d += 2) {
						int nx = x + (int) RING_X[d];
						int nz = z + (int) RING_Z[d];
						int next = nz * span + nx;
						if (nx < 0 || nz < 0 || nx >= span || nz >= span || joined[next] || Float.isNaN(water[next])) {
							continue;
						}

						// Neighbours more than 8 metres apart in water height do not join.
						if (Math.abs(water[next] - water[cell]) > 8.0) {
							continue;
						}

						/* Drowned and falling water stay separate bodies. */
						if (sunk != null && !Float.isNaN(sunk[next]) || falls != null && !Float.isNaN(falls[next])) {
							continue;
						}

						joined[next] = true;
						if (marked != null) {
							marked.add(next);
						}
						queue.enqueue(next);
					}
				}

				/* A body needs three cells of its own and four in all; its level is the lower quartile of its heights. */
				if (own < 3 || count < 4) {
					continue;
				}
				// Example: a body with count 10 takes heights[2] after sorting.
				Arrays.sort(heights, 0, count);
				levels.add(heights[count / 4]);
				drownedLevels.add(false);
				for (int m = 0; m < members.size(); m++) {
					samples[members.getInt(m)] = (float) heights[count / 4];
				}
			}
		}

		// Sorts indices rather than levels so that drownedLevels can be reordered in step.
		Integer[] order = new Integer[levels.size()];
		for (int k = 0; k < order.length; k++) {
			order[k] = k;
		}

		Arrays.sort(order, (a, b) -> Double.compare(levels.getDouble(a), levels.getDouble(b)));
		// Has at least one entry, so sorted is never empty; with no bodies, sunkSorted[0] stays
		// false.
		double[] sorted = new double[Math.max(1, order.length)];
		boolean[] sunkSorted = new boolean[sorted.length];

		/* With no water body found, the cell's own level stands in. */
		if (order.length == 0) {
			sorted[0] = dry(cx, cz) ? 0.0 : waterCell(cx, cz).level;
		}

		for (int k = 0; k < order.length; k++) {
			sorted[k] = levels.getDouble(order[k]);
			sunkSorted[k] = drownedLevels.getBoolean(order[k]);
		}

		Reaches found = new Reaches(sorted, sunkSorted, samples, drowned, falling,
				sunk == null ? null : drownedLand(span, first, ground, sunk));
		/* Capped memory cache: clearing it costs only recomputation. */
		if (reaches.size() > 1 << 20) {
			reaches.clear();
		}
		// If another thread stored this key first, its entry stays and this call returns its own
		// result.
		reaches.putIfAbsent(key, found);
		return found;
	}

	private static boolean wideWater(float[] water, int span, int x, int z) {
		if (x == 0 || z == 0 || x == span - 1 || z == span - 1) {
			return false;
		}

		for (int dz = -1; dz <= 1; dz++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (Float.isNaN(water[(z + dz) * span + x + dx])) {
					return false;
				}
			}
		}
		return true;
	}

	private final RecentCache<Survey> surveys = new RecentCache<>(1 << 14);

	private static final double SEA_METRES = 0.5;
	private static final int TIDAL = 6;
	private static final int TIDAL_REACH = 256;

	private Survey survey(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xffff_ffffL);
		Survey known = surveys.get(key);
		if (known != null) {
			return known;
		}

		GlobalElevation dem = plain[12];
		float[] metres = new float[256];
		double[] ground = new double[metres.length];
		byte[] kind = new byte[metres.length];
		double spacing = 64.0;
		for (int row = 0; row < 16; row++) {
			for (int col = 0; col < 16; col++) {
				// Samples sit at the centres of a 16 x 16 grid with 64-block spacing, so one cell
				// covers 1024 blocks.
				double x = cx * 1024.0 + (col + 0.5) * spacing;
				double z = cz * 1024.0 + (row + 0.5) * spacing;
				double m = dem.metres(x, z);
				metres[row * 16 + col] = (float) m;
				ground[row * 16 + col] = m;
				var pixel = grid.geographic(x, z);
				int code = cover.code(pixel.latitude(), pixel.longitude(), 2);
				// Code 0 becomes kind 3, and any code other than 80 becomes land; only 80 is
				// treated as water.
				kind[row * 16 + col] = code == 0 ? (byte) 3
					: code != 80 ? (byte) 0
					/* Water at sea level or on a coarse flat is kind 2, other water kind 1. */
					: m <= SEA_METRES || coarse(dem, x, z, m, 48.0) ? (byte) 2 : (byte) 1;
			}
		}
		Arrays.sort(ground);
		// Spread between the 90th and 10th percentile: indices 230 and 25 of the 256 sorted
		// samples.
		double relief = ground[ground.length * 9 / 10] - ground[ground.length / 10];

		Survey survey = new Survey(metres, kind, relief);
		surveys.put(key, survey);
		return survey;
	}

	/** Sea samples of the cell, flooded from open sea through the water of its neighbours. */
	private long[] seaSamples(int cx, int cz, Survey centre) {
		boolean raised = false;
		// By precedence, any kind 1, or a kind 2 above SEA_METRES, counts as raised.
		for (int k = 0; k < centre.kind.length && !raised; k++) {
			raised = centre.kind[k] == 1 || centre.kind[k] == 2 && centre.metres[k] > SEA_METRES;
		}
		if (!raised) {
			return NO_SEA;
		}

		// Three by three cells of 16 samples each; the centre cell starts at index 16 on both
		// axes.
		int span = 48;
		Survey[] around = new Survey[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				around[row * 3 + col] = col == 1 && row == 1 ? centre
						: dry(cx + col - 1, cz + row - 1) ? coverKinds(cx + col - 1, cz + row - 1)
						: survey(cx + col - 1, cz + row - 1);
			}
		}

		double spacing = 64.0;
		double ox = (cx - 1) * 1024.0;
		double oz = (cz - 1) * 1024.0;
		byte[] kinds = new byte[span * span];
		/* 0 land, 1 water not yet reached, 2 water reached from the sea. */
		byte[] state = new byte[span * span];
		IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
		for (int z = 0; z < span; z++) {
			for (int x = 0; x < span; x++) {
				Survey survey = around[z / 16 * 3 + x / 16];
				int k = z % 16 * 16 + x % 16;
				byte kind = survey.kind[k];
				kinds[z * span + x] = kind;
				if (kind == 0) {
					continue;
				}

				state[z * span + x] = 1;
				// Seeds are no-data samples and sea-level water joined to open sea. coverKinds
				// cells yield only kinds 0 and 3, so their null metres is never read here.
				if (kind == 3 || kind == 2 && survey.metres[k] <= SEA_METRES
						&& joinsOpenSea(class_3532.method_15357(ox + (x + 0.5) * spacing),
								class_3532.method_15357(oz + (z + 0.5) * spacing))) {
					state[z * span + x] = 2;
					queue.enqueue(z * span + x);
				}
			}
		}
		if (queue.isEmpty()) {
			return NO_SEA;
		}

		while (!queue.isEmpty()) {
			int cell = queue.dequeueInt();
			int x = cell % span;
			int z = cell / span;
			for (int d = 0; d < 8; d += 2) {
				int nx = x + (int) RING_X[d];
				int nz = z + (int) RING_Z[d];
				int next = nz * span + nx;
				if (nx < 0 || nz < 0 || nx >= span || nz >= span || state[next] != 1) {
					continue;
				}

				if (!waterBetween(ox + (x + 0.5) * spacing, oz + (z + 0.5) * spacing,
						ox + (nx + 0.5) * spacing, oz + (nz + 0.5) * spacing)) {
					continue;
				}

				// A reached cell is marked as sea even when it is not queued to spread further.
				state[next] = 2;
				/* Raised water is reached but spreads further only where it is wholly surrounded by water. */
				if (kinds[next] != 1 || wide(kinds, span, nx, nz)) {
					queue.enqueue(next);
				}
			}
		}

		// Only the centre cell's 16 x 16 samples are written out; the neighbouring cells serve
		// only as paths.
		long[] sea = new long[NO_SEA.length];
		boolean any = false;
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				if (state[(z + 16) * span + x + 16] == 2) {
					int k = z * 16 + x;
					sea[k >> 6] |= 1L << (k & 63);
					any = true;
				}
			}
		}
		// A result with no sea returns the shared NO_SEA, so callers can test for emptiness by
		// identity.
		return any ? sea : NO_SEA;
	}

	/** Kinds of a dry cell from its open samples alone, without elevation. */
	private Survey coverKinds(int cx, int cz) {
		byte[] kind = new byte[256];
		for (int k = 0; k < kind.length; k++) {
			kind[k] = open(cx, cz, k) ? (byte) 3 : (byte) 0;
		}
		return new Survey(null, kind, Double.NaN);
	}

	private static boolean wide(byte[] kinds, int span, int x, int z) {
		if (x == 0 || z == 0 || x == span - 1 || z == span - 1) {
			return false;
		}

		for (int k = 0; k < 8; k++) {
			// Math.round turns 0.7071 into 1, so unlike the fills this tests all eight neighbours,
			// diagonals included.
			if (kinds[(z + Math.round((float) RING_Z[k])) * span + x + Math.round((float) RING_X[k])] == 0) {
				return false;
			}
		}
		return true;
	}

	/** Path check at overview 2. */
	private boolean waterBetween(double x0, double z0, double x1, double z1) {
		return waterBetween(x0, z0, x1, z1, 2);
	}

	/** Whether the three inner quarter points of the path are water or without data. */
	private boolean waterBetween(double x0, double z0, double x1, double z1, int zoom) {
		// Steps 1 to 3 test the points at one, two and three quarters of the way; the endpoints
		// themselves are not tested. Code 0 counts as passable.
		for (int step = 1; step < 4; step++) {
			var point = grid.geographic(x0 + (x1 - x0) * step / 4.0, z0 + (z1 - z0) * step / 4.0);
			int code = cover.code(point.latitude(), point.longitude(), zoom);
			if (code != 80 && code != 0) {
				return false;
			}
		}
		return true;
	}

	/** Whether the point joins a sea sample among the four around it by a path of water. */
	private boolean seaWater(double x, double z, int voxel) {
		double step = 64.0;
		// Picks the four sample centres around the point, with centres at (i + 0.5) * 64. Example:
		// x = 100 gives 1.06, which floors to 1, so the samples are centred at 96 and 160.
		int ix = class_3532.method_15357(x / step - 0.5);
		int iz = class_3532.method_15357(z / step - 0.5);
		/* Finer overview, fetched only when the coarse path fails. */
		int fine = -1;
		for (int k = 0; k < 4; k++) {
			int bx = ix + k % 2;
			int bz = iz + k / 2;
			long[] fills = seaOf(Math.floorDiv(bx, 16), Math.floorDiv(bz, 16));
			// NO_SEA is compared by identity, so an empty result must be that instance and never a
			// fresh array, and nothing may write into it.
			if (fills == NO_SEA) {
				continue;
			}

			int slot = Math.floorMod(bz, 16) * 16 + Math.floorMod(bx, 16);
			if ((fills[slot >> 6] >>> (slot & 63) & 1L) == 0) {
				continue;
			}

			double x1 = (bx + 0.5) * step;
			double z1 = (bz + 0.5) * step;
			if (waterBetween(x + 0.5, z + 0.5, x1, z1)) {
				return true;
			}
			if (fine < 0) {
				fine = coverOverview(z, voxel);
			}
			// Overview 2 was already tried above, so only an overview below 2 is tried again.
			if (fine < 2 && waterBetween(x + 0.5, z + 0.5, x1, z1, fine)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the elevation is flat at the point, or at a ring sample not far below it. */
	private static boolean coarse(GlobalElevation dem, double x, double z, double metres, double reach) {
		if (level(dem, x, z, metres)) {
			return true;
		}

		double[] ring = new double[8];
		double low = metres;
		for (int k = 0; k < 8; k++) {
			low = Math.min(low, ring[k] = dem.metres(x + RING_X[k] * reach, z + RING_Z[k] * reach));
		}
		/* Tolerance grows with the depth of the lowest ring sample below the point. */
		double overshoot = Math.max(1.0, (metres - low) / 4.0);

		for (int k = 0; k < 8; k++) {
			double neighbour = ring[k];
			if (neighbour >= metres - overshoot && level(dem, x + RING_X[k] * reach, z + RING_Z[k] * reach, neighbour)) {
				return true;
			}
		}
		return false;
	}

	private static boolean level(GlobalElevation dem, double x, double z, double metres) {
		// Flat means within 0.01 m at 3 blocks further along x and along z, tested on one side
		// only.
		return Math.abs(dem.metres(x + 3.0, z) - metres) < 0.01 && Math.abs(dem.metres(x, z + 3.0) - metres) < 0.01;
	}

	private static final int[] RINGS = { 5, 14, 36, 90 };
	private static final int SHORE_VOXEL = 16 * 4;
	private static final int BEACH_RISE = 8;
	private static final int BEACH_REACH = 64;
	private static final int BROAD = 12;
	private static final int SHALLOWS = 13;

	/** Lake depth from the distance to the nearest ring holding land, with some noise. */
	private int lakeDepth(int x, int z, int voxel) {
		// Ring radii grow with voxel above 6; at voxel 12 they are 10, 28, 72 and 180.
		double scale = Math.max(1.0, voxel / 6.0);
		double inner = 0.0;
		double distance = -1.0;

		for (int radius : RINGS) {
			double r = radius * scale;
			int land = 0;

			for (int k = 0; k < 8; k++) {
				int code = cover(x + RING_X[k] * r, z + RING_Z[k] * r, voxel);
				if (code != 80 && code != 0) {
					land++;
				}
			}
			if (land > 0) {
				// Interpolates within the band by the share of land. Example: with radius 5,
				// nothing inside and 4 of 8 points on land, the distance is 2.5.
				distance = inner + (r - inner) * (1.0 - land / 8.0);
				break;
			}
			inner = r;
		}

		if (distance < 0.0) {
			// With no land out to the last ring, the distance is taken beyond it: 90 * 1.4 = 126
			// at scale 1.
			distance = inner * 1.4;
		}

		// The noise weight grows with distance up to 3. At distance 2.5 it is about 0.31, on a
		// base depth of about 1.6.
		double depth = 1.2 + distance / 6.0 + patches.method_15433(x / 23.0, z / 23.0) * Math.min(3.0, distance / 8.0);
		return class_3532.method_15340((int) Math.round(depth), 1, 40);
	}

	/** Highest surface of inland water near the column, or Integer.MIN_VALUE where there is none. */
	private int shore(GlobalElevation dem, CoverMemo memo, int x, int z, int voxel) {
		// Stays Integer.MIN_VALUE when no probe finds inland water, so callers must check for it.
		int best = Integer.MIN_VALUE;
		// Two probes per axis direction; at voxel 4 they lie 4 and 10 blocks out.
		double near = Math.max(3, voxel);
		double far = Math.max(8.0, 2.5 * voxel);
		for (int k = 0; k < 8; k += 2) {
			for (int step = 0; step < 2; step++) {
				double r = step == 0 ? near : far;
				double px = x + RING_X[k] * r;
				double pz = z + RING_Z[k] * r;
				if (cover(memo, (int) px, (int) pz, voxel) == 80 && !seaWater(px, pz, voxel)) {
					best = Math.max(best, waterSurface(dem, px, pz, voxel));
				}
			}
		}
		return best;
	}

	/** Latitude in degrees of a Mercator block row. */
	private double latitude(int z) {
		// Inverse Mercator using the WGS 84 equatorial radius in metres. Rows with z >= 0 lie
		// south of the equator, and z = -1 lies just north of it.
		return Math.toDegrees(2 * Math.atan(Math.exp(-(z + 0.5) * settings.metresPerBlock() / 6.378137E06)) - Math.PI / 2);
	}

	/** Fallback temperature: cooler with latitude and altitude, plus a slow noise wander. */
	private double temperature(int x, int z, int y) {
		double lat = latitude(z);
		// At latitude 60 and y 62 this gives 27 - 26.64 = 0.36, plus the noise term scaled by 1.5.
		// Above y 62 it drops 0.0065 per block.
		return 27.0 - 0.0074 * lat * lat - 0.0065 * Math.max(0, y - 62) + warmth.method_15433(x / 700.0, z / 700.0) * 1.5;
	}

	/** One place's climate, whichever source answered. */
	private record Local(ClimateZone zone, double temperature, double warmest, double rain, int koppen) {}

	private Local local(int x, int z, int y) {
		// Height above sea level, never negative: y 100 gives 38.
		int metres = Math.max(0, y - 62);
		if (climate != null && quick()) {
			/* Previews read the coarse climate at the block centre. */
			GeoPoint point = grid.geographic(x + 0.5, z + 0.5);
			// Points past the poles get no coarse climate and fall through to the temperature
			// heuristic.
			ClimateSource.Climate c = Math.abs(point.latitude()) <= 90.0
					? climate.coarse(point.latitude(), point.longitude(), metres) : null;
			if (c != null) {
				return new Local(ClimateZone.of(c.koppen(), c.meanTemperature(), c.warmestQuarter()),
						c.meanTemperature(), c.warmestQuarter(), c.precipitation(), c.koppen());
			}
		} else if (climate != null) {
			/* Sample the climate at a warped position so zone borders do not follow the source grid. */
			double perBlock = 1.0 / grid.groundMetresPerBlock(z);
			// Three octaves at 900, 190 and 37 blocks with amplitudes 350, 80 and 16. The offsets
			// keep the octaves from lining up.
			double warpBlocks = warpX.method_15433(x / 900.0, z / 900.0) * 350.0
					+ warpX.method_15433(x / 190.0 + 9.4, z / 190.0 - 3.8) * 80.0
					+ warpX.method_15433(x / 37.0 - 5.2, z / 37.0 + 1.7) * 16.0;
			double warpBlocksZ = warpZ.method_15433(x / 900.0, z / 900.0) * 350.0
					+ warpZ.method_15433(x / 190.0 + 9.4, z / 190.0 - 3.8) * 80.0
					+ warpZ.method_15433(x / 37.0 - 5.2, z / 37.0 + 1.7) * 16.0;
			GeoPoint point = grid.geographic(x + 0.5 + warpBlocks * perBlock + grain(x, z, 4410456L) * 3,
					z + 0.5 + warpBlocksZ * perBlock + grain(x, z, 4410458L) * 3);
			ClimateSource.Climate c = climate.at(point.latitude(), point.longitude(), metres);
			if (c != null) {
				return new Local(ClimateZone.of(c.koppen(), c.meanTemperature(), c.warmestQuarter()),
						c.meanTemperature(), c.warmestQuarter(), c.precipitation(), c.koppen());
			}
		}
		double t = temperature(x, z, y);
		// Without climate data, the warmest quarter is taken as 10 degrees above the mean, with
		// 800 rain and Köppen code 0.
		return new Local(ClimateZone.of(0, t, t + 10.0), t, t + 10.0, 800.0, 0);
	}

	/** Wetness noise used by the fallback biomes when no land cover is available. */
	private double wetness(int x, int z) {
		return fbm(wetBroad, x / 9000.0, z / 9000.0, 2) * 0.7 + wetLocal.method_15433(x / 1400.0, z / 1400.0) * 0.3;
	}

	private boolean seaWithin(int x, int z, int r, int voxel) {
		// The rings sit at r / 2 and then r, so r must be at least 2: with r below 2 the step is 0
		// and the loop never ends.
		for (int d = r / 2; d <= r; d += r / 2) {
			for (int k = 0; k < 8; k++) {
				int px = x + (int) (RING_X[k] * d);
				int pz = z + (int) (RING_Z[k] * d);
				if (voxel >= 64 ? cover(px, pz, voxel) == 80 : waterY(px, pz) == 62) return true;
			}
		}
		return false;
	}

	/** Whether sea-level water lies a few blocks away in any of the four directions. */
	private boolean nearSea(int x, int z, int voxel) {
		/* At full resolution the distance varies between 3 and 6 blocks so the shore edge is ragged. */
		int d = voxel == 1 ? 3 + Math.floorMod(mix(x, 1111834947L, z), 4) : 4;
		// Water at y 62 is sea level throughout this class.
		return waterY(x + d, z) == 62 || waterY(x - d, z) == 62
				|| waterY(x, z + d) == 62 || waterY(x, z - d) == 62;
	}

	@Override
	protected Surface surface(int x, int z, int y, int water, int slope) {
		return surface(x, z, y, water, slope, 1);
	}

	@Override
	protected Surface farSurface(int level, int x, int z, int ground, int water, int slope) {
		// Level 3 gives 8-block voxels.
		return surface(x, z, ground, water, slope, 1 << level);
	}

	private Surface surface(int x, int z, int y, int water, int slope, int voxel) {
		return surface(x, z, y, water, slope, voxel, imageryGround);
	}

	ImageryGround imageryGround(ImagerySource source) {
		return new ImageryGround(source, grid, seed);
	}

	/** Whether the ground counts as level: below the limit, or gently sloped where the broad grade is below it. */
	private boolean level(double steep, double limit, int x, int z, int voxel) {
		// The broad grade is only consulted for voxels under 12 blocks and local steepness under
		// 1.0.
		return steep < limit || (steep < 1.0 && voxel < 12 && broadSteep(x, z) < limit);
	}

	/** The broad grade over 12 blocks in each direction, read from a coarser elevation level. */
	private double broadSteep(int x, int z) {
		GlobalElevation dem = elevation[zoom(1)];
		double h = 12.0;
		double dx = dem.metres(x + 0.5 + h, z + 0.5) - dem.metres(x + 0.5 - h, z + 0.5);
		double dz = dem.metres(x + 0.5, z + 0.5 + h) - dem.metres(x + 0.5, z + 0.5 - h);
		// Twelve metres of rise across 24 blocks in x alone gives 12 / 12 / 2.4 ≈ 0.42. Dividing
		// by 2.4 puts this on the same scale as slope / 2.4 below.
		return (Math.abs(dx) + Math.abs(dz)) / h / 2.4;
	}

	Surface surface(int x, int z, int y, int water, int slope, int voxel, @Nullable ImageryGround imageryGround) {
		// Climate is looked up only when land cover exists. Without cover, even a present climate
		// source is ignored and the fallback biomes apply.
		Local local = cover == null ? null : local(x, z, y);
		double t = local == null ? temperature(x, z, y) : local.temperature();
		/* Water above sea level is a lake. */
		if (water != Integer.MIN_VALUE && water != 62 && cover != null) return lake(x, z, y, water, t, voxel);
		if (water != Integer.MIN_VALUE) {
			int depth = water - y;
			/* Wobble the depth so deep and shallow ocean biomes do not follow depth contours exactly. */
			double deep = depth + seaWobble(x, z);
			// Frozen ocean is kept north of latitude -50. Colder southern water stays cold ocean
			// and freezes through iced. Warm ocean needs more than 21 degrees and a wobbled depth
			// of at most 13.
			class_6880<class_1959> biome = t < -2.0 && latitude(z) > -50.0 ? frozenOcean
					: t < 6.0 ? deep > 40.0 ? deepColdOcean : coldOcean
					: t > 15.0
					? deep > (t > 21.0 ? 26 : 40) ? deepLukewarmOcean
					: t > 21.0 && deep <= 13.0 ? warmOcean : lukewarmOcean
					: deep > 40.0 ? deepOcean : ocean;
			// The floor uses the real depth, not the wobbled one.
			class_2680 floor = depth < 30 ? SAND : GRAVEL;
			return new Surface(biome, floor, floor, 0, 0, 0, 0, 0, false);
		}
		double steep = slope / 2.4;
		/* Local steepness on broadly gentle ground is capped. */
		if (steep > 0.6 && voxel < 12 && broadSteep(x, z) < 0.55) { steep = 0.6; slope = 1; }
		long r = mix(x, 7, z);
		// A fixed per-block roll in 0 to 99.
		int roll = Math.floorMod(r, 100);
		/* Shores: low ground next to the sea, unless the cover makes it marsh. */
		if (y <= 64 && voxel < 64 && nearSea(x, z, voxel)
				&& (local == null || !marshy(cover(x, z, voxel)))) {
			if (steep > 1.0) return new Surface(stonyShore, STONE, STONE, 0, 0, 0, 0, 0, false);
			return new Surface(t < 0.0 ? snowyBeach : beach, SAND, SAND, 0, 0, 0, 0, 0, false);
		}
		if (local != null) {
			int code = groundCover(x, z, voxel);
			/* Built-up ground takes the surrounding wild cover instead. */
			boolean built = code == 50
					|| code == 60 && inTown(x, z, voxel);
			if (built) code = townWild(x, z, voxel);
			Surface covered = code == 0 ? null : covered(code, x, z, y, local, steep, roll, slope, voxel);
			/* Without a usable cover class, fall back to the climate zone's typical cover. */
			if (covered == null) { code = typical(local.zone()); covered = covered(code, x, z, y, local, steep, roll, slope, voxel); }
			Surface ground = imageryGround != null && !built
					? imageryGround.apply(covered, code, x, z, local.zone(), steep, voxel,
						(mix(x, 4803911L, z) >>> 11) * 0x1.0p-53) : covered;
			// Previews skip strata layers.
			Strata.Layers rock = quick() ? null : strata.layers(x, z, 62.5);
			return rock == null ? ground : rock.dress(ground, y, steep, voxel);
		}
		/* No land cover: biomes from temperature and wetness alone. */
		if (t < -8.0) {
			class_2680 top = steep > 1.4 ? STONE : SNOW_BLOCK;
			return new Surface(steep > 0.9 ? frozenPeaks : snowySlopes, top, STONE, 0, 0, 0, 0, 0, false);
		}
		if (t < -3.0) {
			class_2680 top = steep > 0.9 ? STONE
					: steep > 0.6 && roll < 50 ? GRAVEL
					: t < -6.0 && roll < 30 ? SNOW_BLOCK : GRASS;
			return new Surface(steep > 0.9 ? stonyPeaks : meadow, top, top == GRASS ? DIRT : STONE,
					0, 0, 0, 220, 300, false);
		}
		double wet = wetness(x, z);
		class_2680 top = steep > 1.15 ? STONE
				: steep > 0.8 ? roll < 50 ? STONE : roll < 70 ? COARSE_DIRT : GRASS
				: GRASS;

		/* Vegetation densities for the chosen biome. */
		class_6880<class_1959> biome;
		int trees;
		int spruce;
		int birch;
		int grass;
		int tallGrass;
		boolean fern = false;
		if (t < 3.0) {
			biome = wet > 0.35 ? oldTaiga : taiga;
			trees = 75;
			spruce = 10;
			birch = 0;
			grass = 120;
			tallGrass = 125;
			fern = true;
		} else if (t < 11.0) {
			if (wet < -0.45) {
				biome = plains;
				trees = 8;
				spruce = 3;
				birch = 1;
				grass = 220;
				tallGrass = 240;
			} else {
				biome = forest;
				trees = wet > 0.2 ? 80 : 65;
				spruce = wet > 0.2 ? 6 : 5;
				birch = 2;
				grass = 90;
				tallGrass = 130;
			}
		} else if (t < 19.0) {
			if (wet < -0.45) {
				biome = plains;
				trees = 10;
				spruce = 0;
				birch = 1;
				grass = 220;
				tallGrass = 240;
			} else if (wet < -0.1) {
				biome = plains;
				trees = 25;
				spruce = 0;
				birch = 2;
				grass = 200;
				tallGrass = 230;
			} else {
				biome = forest;
				trees = wet > 0.3 ? 85 : 75;
				spruce = 0;
				birch = wet > 0.3 ? 3 : 2;
				grass = 90;
				tallGrass = 130;
			}
		} else {
			if (wet < -0.5) {
				class_2680 sand = steep > 1.15 ? SANDSTONE : SAND;
				return new Surface(desert, sand, SANDSTONE, 0, 0, 0, 0, 0, false);
			}
			if (wet < -0.15) {
				biome = savanna;
				trees = 8;
				spruce = 0;
				birch = 0;
				grass = 260;
				tallGrass = 262;
			} else if (wet > 0.35) {
				biome = jungle;
				trees = 85;
				spruce = 0;
				birch = 0;
				grass = 150;
				tallGrass = 160;
			} else {
				biome = plains;
				trees = 25;
				spruce = 0;
				birch = 1;
				grass = 220;
				tallGrass = 240;
			}
		}

		/* Trees grow only on grass and on gentle slopes. */
		if (top != GRASS || slope > 6) trees = 0;
		return new Surface(biome, top, top == GRASS || top == COARSE_DIRT ? DIRT : STONE,
				trees, spruce, birch, grass, tallGrass, fern);
	}

	/** Cold southern oceans freeze too, and frozen oceans freeze in floes whose share grows with the cold. */
	@Override
	protected boolean iced(Surface surface, int x, int z) {
		// Cold and deep cold oceans south of latitude -50 freeze even when the parent check would
		// not.
		boolean southern = (surface.biome() == coldOcean || surface.biome() == deepColdOcean)
				&& latitude(z) < -50.0;
		if (!southern && !super.iced(surface, x, z)) return false;
		// Any other biome the parent ices is iced fully; floes apply only to frozen and southern
		// water.
		if (surface.biome() != frozenOcean && !southern) return true;
		double t = cover == null ? temperature(x, z, 62) : local(x, z, 62).temperature();
		// The ice share is 0 at -1 degrees and 1 at -11 degrees; at -6 it is 0.5.
		double share = class_3532.method_15350((-t - 1.0) / 10.0, 0.0, 1.0);
		double floes = patches.method_15433(x / 53.0 + 91.3, z / 53.0 - 17.7) * 0.75
				+ patches.method_15433(x / 13.0 - 40.1, z / 13.0 + 8.3) * 0.25;
		// The threshold runs from -1 at share 0 to 1 at share 1, so a share of 0.5 ices where the
		// floe noise is below 0, roughly half the water.
		return floes < share * 2.0 - 1.0;
	}

	/** A few blocks of noise added to sea depth. */
	private double seaWobble(int x, int z) {
		double w = (warpX.method_15433(x / 97.0, z / 97.0) + 0.4 * warpZ.method_15433(x / 41.0, z / 41.0)) * 4.0;
		return w;
	}

	/** Lake biome and floor: warm lagoons, frozen, glacial or ordinary water. */
	private Surface lake(int x, int z, int y, int water, double t, int voxel) {
		int depth = water - y;
		long r = mix(x, 11, z);
		class_2680 floor;
		if (depth <= 2) {
			/* Shallow floors follow the climate. */
			if (t < 4.0) floor = GRAVEL;
			else if (t > 20.0 && patches.method_15433(x / 90.0 + 3.3, z / 90.0 - 8.1) > -0.3) floor = MUD;
			else floor = SAND;
		} else {
			// Deeper floors are clay one time in five, sand one in five and gravel three in five.
			floor = switch (Math.floorMod(r, 5)) {
				case 0 -> CLAY;
				case 1 -> SAND;
				default -> GRAVEL;
			};
		}
		/* Patches of mud on deep floors. */
		if (depth > 8 && patches.method_15433(x / 19.0, z / 19.0) > 0.2) floor = MUD;
		// Lagoons need warm water no higher than 86.
		if (t > 20.0 && water <= 86 && lagoon(x, z, water, voxel))
			return new Surface(warmOcean, SAND, SAND, 0, 0, 0, 0, 0, false);
		// Frozen lakes take precedence over the glacial check.
		if (t < -2.0) return new Surface(frozenRiver, floor, floor, 0, 0, 0, 0, 0, false);
		return new Surface(glacial(x, z, water, t) ? glacialLake : river, floor, floor, 0, 0, 0, 0, 0, false);
	}

	/**
	 * Shared by both cell sizes; the key keeps them apart.
	 */
	private final ConcurrentHashMap<Long, Boolean> glacierFed = new ConcurrentHashMap<>();

	private boolean glacial(int x, int z, int water, double t) {
		if (t > 9.0) return false;
		if (water > 3562 && t < 3.0) return true;
		// x >> 10 picks the 1024-block cell.
		return glacierCell(x >> 10, z >> 10, 1024);
	}

	/** Whether the 128-block glacier cells around a block, blended with warped weights, mostly see ice. */
	private boolean glacierFed(int x, int z) {
		if (cover == null) return false;
		double s = 128.0;
		double fx = x / s - 0.5 + warpX.method_15433(x / 83.0 + 7.1, z / 83.0) * 0.45;
		double fz = z / s - 0.5 + warpZ.method_15433(x / 83.0 + 7.1, z / 83.0) * 0.45;
		int ix = class_3532.method_15357(fx);
		int iz = class_3532.method_15357(fz);
		double tx = fx - ix;
		double tz = fz - iz;
		double share = 0.0;
		for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
			if (glacierCell(ix + i, iz + j, 128)) share += (i == 0 ? 1.0 - tx : tx) * (j == 0 ? 1.0 - tz : tz);
		}
		return share > 0.5;
	}

	/** Whether snow and ice cover lies on rings 2000 to 8000 blocks around a cell's centre; cached per cell size. */
	private boolean glacierCell(int gx, int gz, int size) {
		// Packs both cell indices into one long, and sets bit 62 for any size other than 128 so
		// that 1024-block cells do not share entries with 128-block cells.
		long key = HashCommon.mix(((long) gx << 32) | (gz & 0xFFFFFFFFL)
				^ (size == 128 ? 0L : 4611686018427387904L));
		Boolean known = glacierFed.get(key);
		if (known != null) return known;
		int cx = gx * size + size / 2;
		int cz = gz * size + size / 2;
		int quick = previewing.get()[0];
		// Full generation reads the cover at 64-block voxels, and a preview at level n reads it at
		// 2^n blocks.
		int voxel = quick == 0 ? 64 : 1 << quick;
		boolean fed = false;
		// Rings at 2000, 4000 and 8000 blocks, eight samples each, stopping at the first sample
		// with cover code 70.
		for (int radius = 2000; radius <= 8000 && !fed; radius *= 2) {
			for (int k = 0; k < 8 && !fed; k++)
				fed = cover(cx + RING_X[k] * radius, cz + RING_Z[k] * radius, voxel) == 70;
		}
		/* Preview answers are not cached. */
		if (quick != 0) return fed;
		// The cache is bounded by clearing it whole; dropped cells are simply recomputed.
		if (glacierFed.size() > 65536) glacierFed.clear();
		glacierFed.putIfAbsent(key, fed);
		return fed;
	}

	/** Warm water near the sea whose surroundings are mostly the same water is a lagoon. */
	private boolean lagoon(int x, int z, int water, int voxel) {
		// Previews never make lagoons. The trailing zero count turns the voxel size back into a
		// level, so voxel 8 gives level 3.
		if (quick() || !seaAround(x, z, Integer.numberOfTrailingZeros(voxel))) return false;
		// At full resolution the caller's water level is exact; coarser voxels read it again.
		int level = voxel == 1 ? water : waterY(x, z);
		int wide = 0;
		int[] at = new int[2];
		for (int k = 0; k < 8; k++) {
			ground(x + (int) (RING_X[k] * 150), z + (int) (RING_Z[k] * 150), at);
			if (at[1] == level && at[0] < level) wide++;
		}
		// At least 5 of the 8 samples 150 blocks out must hold the same water over lower ground.
		return wide >= 5;
	}

	private final ConcurrentHashMap<Long, Boolean> seaAround = new ConcurrentHashMap<>();
	private static final int SEA_AROUND_CELL = 6;        /* 64-block cells */
	private static final int SEA_COARSE_LEVEL = 7;
	private static final int PARKLAND = 1;
	private static final double ICE_MELT = 3.0;
	private static final double ICE_SNOW = -0.4;
	private static final int PEAT_CELL = 256;

	/** Whether at least two of the ring samples 1500 to 3000 blocks around a cell are sea; cached per cell. */
	private boolean seaAround(int x, int z, int level) {
		// Levels below SEA_COARSE_LEVEL read full-resolution ground and share their entries.
		// Coarser levels read at their own level and keep that level in the key.
		int read = level >= SEA_COARSE_LEVEL ? level : 0;
		// Cells are at least 64 blocks; at level 8 they are 256 blocks.
		int shift = Math.max(SEA_AROUND_CELL, read);
		int cx = x >> shift;
		int cz = z >> shift;
		// The level takes the top 8 bits and each cell index is masked to 28 bits, so negative
		// indices do not spill into the neighbouring field.
		long key = HashCommon.mix(((long) read << 56) | ((cx & 0xFFFFFFFL) << 28) | (cz & 0xFFFFFFFL));
		Boolean known = seaAround.get(key);
		if (known != null) return known;
		// The centre of the cell: with shift 6 and cx 3 this is 192 + 32 = 224.
		int mx = (cx << shift) + (1 << (shift - 1));
		int mz = (cz << shift) + (1 << (shift - 1));
		int sea = 0;
		boolean near = false;
		int[] at = new int[2];
		for (int radius = 1500; radius <= 3000 && !near; radius += 1500) {
			for (int k = 0; k < 8 && !near; k++) {
				farGround(read, mx + (int) (RING_X[k] * radius), mz + (int) (RING_Z[k] * radius), at);
				// Ring samples count as sea when their water stands at 62. The search stops at the
				// second sea sample.
				if (at[1] == 62 && ++sea >= 2) near = true;
			}
		}
		if (seaAround.size() > 65536) seaAround.clear();
		seaAround.put(key, near);
		return near;
	}

	/** Debug line with the cover, climate zone and ecoregion at a block; null without land cover. */
	@Nullable
	String diagnose(int x, int z) {
		if (cover == null) return null;
		Local local = local(x, z, surfaceY(x, z));
		int eco = ecoregion(x, z);
		// Ecoregion 0 is shown as 0 instead of being looked up.
		return String.format(Locale.ROOT, "cover %d %s eco %d", cover(x, z, 1), local.zone(),
				eco == 0 ? 0 : Ecoregions.get().biome(eco))
				+ String.format(Locale.ROOT, "|t %.0f warmest %.0f rain %.0f", local.temperature(), local.warmest(),
				Math.floor(local.rain() / 100.0) * 100.0);
	}

	/** The land cover code typical of a climate zone. */
	private static int typical(ClimateZone zone) {
		// Zones not listed take code 10.
		return switch (zone) {
			case HOT_DESERT, COLD_DESERT -> 60;
			case TROPICAL_DRY, HOT_STEPPE, MEDITERRANEAN -> 20;
			case COLD_STEPPE, TUNDRA -> 30;
			case ICE -> 70;
			default -> 10;
		};
	}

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

	private boolean subalpine(int y, Local local) {
		ClimateZone zone = local.zone();
		boolean humid = zone == ClimateZone.SUBTROPICAL || zone == ClimateZone.OCEANIC
			|| zone == ClimateZone.CONTINENTAL || zone == ClimateZone.MEDITERRANEAN || zone == ClimateZone.RAINFOREST;
		// The humid climates need a warmest month from 9 up to but not including 14, with mean
		// temperature under 6. The height clause is met below 0 or above 1062.
		return humid && local.warmest() >= 9 && local.warmest() < 14 && local.temperature() < 6
			&& (y < 0 || y > 1062);
	}

	/** True when any of the four axis neighbours at the given reach is not cover class 70. */
	private boolean snowEdge(int x, int z, int voxel, int metres) {
		// The reach is at least two voxels, so each neighbour sample falls outside the current
		// voxel. For example, voxel 8 and metres 5 give a reach of 16.
		int reach = Math.max(metres, 2 * voxel);
		for (int k = 0; k < 8; k += 2) {
			// The int cast applies before multiplying by reach. That is exact only on the even,
			// axis indices; a diagonal entry would truncate to 0.
			if (cover(x + (int) RING_X[k] * reach, z + (int) RING_Z[k] * reach, voxel) != 70) return true;
		}
		return false;
	}

	private Surface rock() {
		return new Surface(stonyPeaks, STONE, STONE, 0, 0, 0, 0, 0, false);
	}

	/** Survey slope as rise over run, from central differences sixteen blocks apart. */
	private double surveySlope(int x, int z) {
		GlobalElevation dem = survey(12);
		// Samples sit 8 blocks either side of the block centre at x + 0.5. An 8 m rise over 16
		// blocks at 1 m per block gives a slope of 0.5.
		double dx = dem.metres(x + 8.5, z + 0.5) - dem.metres(x - 7.5, z + 0.5);
		double dz = dem.metres(x + 0.5, z + 8.5) - dem.metres(x + 0.5, z - 7.5);
		return Math.sqrt(dx * dx + dz * dz) / (16 * grid.groundMetresPerBlock(z));
	}

	/** Exposed stone: pale rock splits between diorite and andesite, anything else stays stone. */
	private Surface rock(int x, int z, int roll) {
		return paleRock(x, z)
			? new Surface(stonyPeaks, rockKind(x, z) < 0.1 ? DIORITE : ANDESITE, STONE,
			0, 0, 0, 0, 0, false)
			: rock();
	}

	/** Noise value deciding between diorite and andesite, with a little per-block grain. */
	private double rockKind(int x, int z) {
		// The grain term maps the low ten hash bits, 0..1023, onto -1..1 and scales it to ±0.06.
		return 0.7 * patches.method_15433(x / 9.0 + 71.3, z / 9.0 - 33.1)
			+ 0.3 * patches.method_15433(x / 3.5 - 8.8, z / 3.5 + 14.2)
			+ ((mix(x, 0x4B494E44L, z) & 0x3FF) / 511.5 - 1) * 0.06;
	}

	/** Open grassland surface chosen by climate zone. */
	private Surface grassland(class_2680 top, int x, int z, Local local, double patch, boolean moor, int roll, @Nullable class_2680 rocky) {
		if (moor) return moor(patch, roll, rocky);
		// Passing -1 always satisfies the height clause of subalpine, so only the climate decides
		// here.
		if (subalpine(-1, local) && top == GRASS && !montaneGrassland(x, z))
			return new Surface(taiga, top, DIRT, 12, 10, 0, 300, 340, true);
		Surface surface;
		switch (local.zone()) {
			case HOT_DESERT, TROPICAL_DRY, HOT_STEPPE:
				// Drier ground lowers the patch threshold. At 500 rain, the clamp gives 0.5 and
				// dust is -0.35. At 1100 or more the rain test below turns scrub off entirely.
				double dust = 0.15 - class_3532.method_15350((1100 - local.rain()) / 1200, 0, 0.5);
				surface = new Surface(savanna,
					// Drier ground turns more of the grass into scrub.
					top == GRASS && local.rain() < 1100 && patch > dust
						? scrubGround(x, z) : top, DIRT,
					local.rain() < 900 ? 0 : 2, 0, 0, 380, 390, false, Tree.ACACIA);
				break;
			case COLD_DESERT, COLD_STEPPE:
				surface = new Surface(savanna, top, DIRT, 2, 10, 0, 380, 390, false);
				break;
			case MEDITERRANEAN:
				surface = new Surface(parched(local) ? savanna : plains,
					top == GRASS && patch > -0.1 ? COARSE_DIRT : top, DIRT,
					parched(local) ? 0 : 1, 0, 0, 300, 320, false);
				break;
			case TUNDRA, ICE:
				surface = new Surface(meadow, top, DIRT, 0, 0, 0, 300, 360, false);
				break;
			case RAINFOREST:
				surface = new Surface(sparseJungle, top, DIRT, 5, 0, 0, 380, 400, true, Tree.JUNGLE);
				break;
			case SUBPOLAR_OCEANIC:
				surface = new Surface(plains, top, DIRT, 1, 10, 0, 330, 350, false);
				break;
			case SUBARCTIC:
				surface = boreal(top, patch, top == GRASS ? 1 : 0);
				break;
			case CONTINENTAL:
				surface = patch > 0.45 ? new Surface(sunflowerPlains, top, DIRT, 1, 0, 1, 330, 420, false)
					: new Surface(plains, top, DIRT, 1, 0, 1, 330, 380, false);
				break;
			default:
				surface = new Surface(plains, top, DIRT, 1, 0, 1, 330, 380, false);
				break;
		}
		return surface;
	}

	/** Taiga ground: grass gives way to moss or podzol by patch value. */
	private Surface boreal(class_2680 top, double patch, int trees) {
		class_2680 ground = top != GRASS ? top
			: patch > 0.35 ? MOSS : patch < -0.4 ? PODZOL : GRASS;
		// The caller passes trees as 1 on grass and 0 otherwise, so grass gets 8 and every other
		// top gets none.
		return new Surface(taiga, ground, DIRT, 8 * trees, 10, 1, 300, 320, true);
	}

	private static boolean marshy(int code) {
		return code == 90 || code == 95;
	}

	/** The hot, drier end of the Mediterranean zone. */
	private static boolean parched(Local local) {
		return local.zone() == ClimateZone.MEDITERRANEAN && local.warmest() >= 19
			&& local.temperature() >= 10 && local.rain() < 1100;
	}

	/** Scrubland: grass breaks into stone, gravel and coarse dirt as rain drops. */
	private Surface garrigue(int x, int z, Local local, double patch, @Nullable class_2680 rocky, int trees) {
		// At 800 rain, bare is 0.5 and the grass threshold below is 0. The clamp keeps the
		// threshold between 0.135 and -0.27.
		double bare = class_3532.method_15350((1100 - local.rain()) / 600, 0.35, 0.8);
		double kind = patches.method_15433(x / 6.0 + 13.1, z / 6.0 - 7.7)
			+ ((mix(x, 0x524F434BL, z) & 0x3FF) / 511.5 - 1) * 0.25;
		class_2680 top = rocky != null ? rocky
			: patch < (0.5 - bare) * 0.9 ? GRASS
			: kind < -0.45 ? DIORITE : kind < -0.15 ? GRAVEL
				: kind < 0.2 ? TUFF : kind < 0.45 ? COARSE_DIRT : ANDESITE;
		// Only grass and coarse dirt sit on dirt; stone tops sit on stone. Trees grow only where
		// the top is grass.
		return new Surface(savanna, top, top == GRASS || top == COARSE_DIRT ? DIRT : STONE,
			top == GRASS ? 5 * trees : 0, 0, 0, 260, 270, false,
			patch < 0 ? Tree.AZALEA : Tree.OAK);
	}

	/** Cached results of {@link #levelCell}, cleared when it grows too large. */
	private final ConcurrentHashMap<Long, Boolean> levelCells = new ConcurrentHashMap<>();

	private static final int POOL_SAMPLES = 4;

	private static final int SALT_CELL = 64;

	private boolean peatland(int code, int x, int z, Local local) {
		if (local.zone() != ClimateZone.SUBARCTIC || (code != 90 && code != 100 && code != 20 && code != 30)) return false;
		if (quick()) return false;
		// Warped 256-block cells, blended bilinearly so the edges are not axis-aligned.
		double fx = x / 256.0 - 0.5 + warpX.method_15433(x / 151.0, z / 151.0) * 0.45;
		double fz = z / 256.0 - 0.5 + warpZ.method_15433(x / 151.0, z / 151.0) * 0.45;
		int ix = class_3532.method_15357(fx), iz = class_3532.method_15357(fz);
		double tx = fx - ix, tz = fz - iz, share = 0;
		for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
			if (levelCell(ix + i, iz + j))
				share += (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - tz : tz);
		}
		// This needs a strict majority of the blended weight to come from level cells.
		return share > 0.5;
	}

	/** True when every ring point 2000 blocks from the cell centre lies within ten metres of the centre. */
	private boolean levelCell(int cx, int cz) {
		// cx fills the high 32 bits. The mask stops a negative cz from sign-extending over it.
		long key = HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
		Boolean known = levelCells.get(key);
		if (known != null) return known;
		GlobalElevation dem = elevation[11];
		double px = (cx + 0.5) * 256, pz = (cz + 0.5) * 256;
		double here = dem.metres(px, pz);
		boolean level = true;
		for (int k = 0; k < 8 && level; k++)
			level = Math.abs(dem.metres(px + RING_X[k] * 2000, pz + RING_Z[k] * 2000) - here) <= 10;
		// When the cache passes 262144 entries it is dropped whole to bound memory. Later lookups
		// just recompute.
		if (levelCells.size() > 262144) levelCells.clear();
		levelCells.putIfAbsent(key, level);
		return level;
	}

	/** Whether most of the voxel lies above the noise threshold, sampled on a grid of up to 4x4 points. */
	private static boolean pooled(int x, int z, int voxel, double above, DoubleBinaryOperator noise) {
		// A voxel of one block or less takes a single sample at the block itself.
		if (voxel <= 1) return noise.applyAsDouble(x, z) > above;
		int n = Math.min(voxel, 4), wet = 0;
		// Samples sit at the centres of an n-by-n split of the voxel. For voxel 8: n is 4, step is
		// 2, and the offsets are -3, -1, 1 and 3.
		double step = (double) voxel / n, from = -voxel / 2.0 + step / 2;
		for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
			if (noise.applyAsDouble(x + from + i * step, z + from + j * step) > above) wet++;
		}
		// This needs a strict majority, so 8 wet samples out of 16 is not enough.
		return 2 * wet > n * n;
	}

	/** Peat bog: pools of water over mud, otherwise mud, moss, podzol or grass. */
	private Surface peat(int code, int x, int z, double patch, int voxel) {
		boolean wet = code == 90;
		if (pooled(x, z, voxel, wet ? 0.5 : 0.7,
			(px, pz) -> patches.method_15433(px / 37.0 + 61.3, pz / 37.0 - 27.1)
				+ patches.method_15433(px / 13.0 - 4.4, pz / 13.0 + 3.7) * 0.3))
			return new Surface(swamp, POOL, MUD, 0, 0, 0, 0, 0, false);
		// floorMod keeps the value in 0..99 for negative hashes. grain < 4 then makes about 4% of
		// non-mud, non-moss ground podzol.
		int grain = Math.floorMod(mix(x, 0x50454154, z), 100);
		class_2680 top = patch > -0.05 ? MUD : patch < -0.55 ? MOSS : grain < 4 ? PODZOL : GRASS;
		// Grass carries 3 trees on the wetter code and 7 otherwise. Every other top carries none.
		return new Surface(swamp, top, DIRT, top == GRASS ? wet ? 3 : 7 : 0, 10, 0, 300, 310, true);
	}

	/** Moorland: grass with podzol and coarse dirt patches. */
	private Surface moor(double patch, int roll, @Nullable class_2680 rocky) {
		class_2680 top = rocky != null ? rocky
			: patch > 0.55 || roll < 15 ? PODZOL : patch < -0.6 && roll < 50 ? COARSE_DIRT : GRASS;
		return new Surface(taiga, top, DIRT, 1, 10, 0, 330, 345, true);
	}

	private Surface sagebrush(class_2680 top, int trees) {
		return new Surface(savanna, top, DIRT, 2 * trees, 10, 0, 300, 310, false);
	}

	/** Dry scrub ground: red sand on red rock, otherwise terracotta or coarse dirt. */
	private class_2680 scrubGround(int x, int z) {
		if (redRock(x, z)) return RED_SAND;
		// floorMod keeps negative hashes in 0..99, making about 40% terracotta.
		return Math.floorMod(mix(x, 0x53414745L, z), 100) < 40
			? LIGHT_GRAY_TERRACOTTA : COARSE_DIRT;
	}

	private final ConcurrentHashMap<Long, Boolean> saltPans = new ConcurrentHashMap<>();

	private boolean saltPan(int x, int z) {
		if (quick()) return false;
		double fx = x / 64.0 - 0.5 + warpX.method_15433(x / 47.0, z / 47.0) * 0.45;
		double fz = z / 64.0 - 0.5 + warpZ.method_15433(x / 47.0, z / 47.0) * 0.45;
		int ix = class_3532.method_15357(fx), iz = class_3532.method_15357(fz);
		double tx = fx - ix, tz = fz - iz, share = 0;
		for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
			if (panCell(ix + i, iz + j))
				share += (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - tz : tz);
		}
		return share > 0.5;
	}

	/** True when the cell is flat (spread under 1.8 m over nine samples) and no point
	 *  3000 blocks away lies more than three metres below its mean. */
	private boolean panCell(int cx, int cz) {
		long key = HashCommon.mix((long) cx << 32 | cz & 0xFFFFFFFFL);
		Boolean known = saltPans.get(key);
		if (known != null) return known;
		GlobalElevation dem = plain[11];
		double px = (cx + 0.5) * 64, pz = (cz + 0.5) * 64;
		// Nine samples: the centre plus a ring of eight at 200 blocks. The spread is sqrt(E[m²] −
		// mean²).
		double sum = dem.metres(px, pz), squares = sum * sum;
		for (int k = 0; k < 8; k++) {
			double m = dem.metres(px + RING_X[k] * 200, pz + RING_Z[k] * 200);
			sum += m; squares += m * m;
		}
		// The max(0, …) stops rounding from passing a tiny negative value to sqrt.
		double mean = sum / 9, spread = Math.sqrt(Math.max(0, squares / 9 - mean * mean));
		boolean pan = spread < 1.8;
		for (int k = 0; k < 8 && pan; k++)
			if (dem.metres(px + RING_X[k] * 3000, pz + RING_Z[k] * 3000) < mean - 3) pan = false;
		if (saltPans.size() > 262144) saltPans.clear();
		saltPans.putIfAbsent(key, pan);
		return pan;
	}

	/** Volcanic ground from the rock map (or the old regions without maps), or on a cone. */
	private boolean volcanic(int x, int z) {
		// Without maps, lava comes from the old regions at the unfrayed point. With maps, the rock
		// class at the frayed point decides.
		if (maps == null ? OldRegions.lava(grid.geographic(x, z)) : EarthMaps.volcanic(rock(x, z)))
			return true;
		return cone(x, z);
	}

	/** Volcanic ground that grows moss: cones, or volcanic rock in a wet climate. */
	private boolean mossyLava(int x, int z, Local local) {
		if (maps == null) return volcanic(x, z);
		// && binds before ||, so a cone always counts. Volcanic rock counts only with over 900
		// rain.
		return cone(x, z) || local.rain() > 900 && EarthMaps.volcanic(rock(x, z));
	}

	/** Rock class from the maps at the frayed sample point. */
	private int rock(int x, int z) {
		GeoPoint p = frayed(x, z);
		// Both callers check maps for null before reaching here.
		return maps.rock(p.latitude(), p.longitude());
	}

	/** Volcanic cones, keyed by 1024-block slot. */
	private final RecentCache<double[]> cones = new RecentCache<>(1 << 16);
	/** Cones found with the coarser elevation used in quick mode. */
	private final RecentCache<double[]> quickCones = new RecentCache<>(1 << 16);
	/** Marks a slot that was tested and holds no cone. */
	private static final double[] NO_CONE = new double[0];
	private static final int GIANT_CANOPY = 45;
	private static final int CANOPY_OVERVIEW = 1;
	private static final int GIANT_CELL_BITS = 8, GIANT_MARGIN = 9;
	private static final int GROVE_REACH = 4;
	private static final double GROVE_GIANTS = 5;
	private static final int OLD_GROWTH = 33;

	/** True when a cone's summit lies within 5000 blocks of the warped position and the
	 *  ground here stands above the cone's ring mean. */
	private boolean cone(int x, int z) {
		double wx = x + warpX.method_15433(x / 700.0, z / 700.0) * 600;
		double wz = z + warpZ.method_15433(x / 700.0, z / 700.0) * 600;
		boolean quick = quick();
		// Quick mode reads coarser elevation and keeps its own cache, so coarse and fine cone
		// results never mix.
		GlobalElevation dem = plain[quick ? 9 : 11];
		for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) {
			// >> 10 is floor(x / 1024), so negative coordinates map to the right slot. The 3×3
			// slots around this one are checked.
			double[] c = coneOf((x >> 10) + i, (z >> 10) + j, dem, quick ? quickCones : cones);
			if (c.length != 0) {
				double dx = wx - c[0], dz = wz - c[1];
				// 2.5e7 is 5000 squared. The ground must also stand above the ring mean.
				if (dx * dx + dz * dz < 2.5e7 && dem.metres(x, z) > c[2]) return true;
			}
		}
		return false;
	}

	/** The cone of one slot as {x, z, ring mean}, or {@link #NO_CONE}: the highest nearby
	 *  point must stand over 1000 m above an even ring 5000 blocks out, with the ground
	 *  falling further beyond it on every side. */
	private double[] coneOf(int gx, int gz, GlobalElevation dem, RecentCache<double[]> cones) {
		long key = HashCommon.mix((long) gx << 32 | gz & 0xFFFFFFFFL);
		double[] c = cones.get(key);
		if (c == null) {
			double cx = gx * 1024.0 + 512, cz = gz * 1024.0 + 512;
			// top starts at -1e9 so the first sample always replaces it.
			double px = cx, pz = cz, top = -1e9;
			// The summit search covers a 5×5 grid spaced 2000 blocks apart, ±4000 around the slot
			// centre.
			for (int j = -2; j <= 2; j++) for (int i = -2; i <= 2; i++) {
				double m = dem.metres(cx + i * 2000, cz + j * 2000);
				if (m > top) { top = m; px = cx + i * 2000; pz = cz + j * 2000; }
			}
			double sum = 0, sq = 0, high = -1e9;
			int down = 0;
			for (int k = 0; k < 8; k++) {
				double m = dem.metres(px + RING_X[k] * 5000, pz + RING_Z[k] * 5000);
				sum += m; sq += m * m; high = Math.max(high, m);
				if (dem.metres(px + RING_X[k] * 10000, pz + RING_Z[k] * 10000) < m) down++;
			}
			double mean = sum / 8, spread = Math.sqrt(Math.max(0, sq / 8 - mean * mean));
			double drop = top - mean;
			// Example: top 2500 and mean 1200 give a drop of 1300. The ring spread must then be
			// under 390, every ring point must be under 1900, and all eight points at 10000 must
			// lie below their 5000 counterparts.
			c = drop > 1000 && spread < 0.30 * drop && high < top - 600 && down == 8
				? new double[]{px, pz, mean} : NO_CONE;
			// Empty results are cached as NO_CONE too, so slots without a cone are not searched
			// again. Callers test length, not identity.
			cones.put(key, c);
		}
		return c;
	}

	/** The ecoregion at a point, zero where there is no cover source or no ecoregion data. */
	private int ecoregion(int x, int z) {
		Ecoregions map = cover == null ? null : Ecoregions.get();
		if (map == null) return 0;
		GeoPoint p = frayed(x, z);
		return map.ecoregion(p.latitude(), p.longitude());
	}

	/** The geographic sample point for a block, displaced by layered warp noise and grain
	 *  so map cell borders do not show as straight lines. */
	private GeoPoint frayed(int x, int z) {
		// Dividing by ground metres per block keeps the warp a fixed ground distance: 600, 140 and
		// 24 m for the three layers.
		double perBlock = 1 / grid.groundMetresPerBlock(z);
		double dx = (warpX.method_15433(x / 1700.0 + 31.7, z / 1700.0 - 4.1) * 600
			+ warpX.method_15433(x / 310.0 - 8.3, z / 310.0 + 17.2) * 140
			+ warpX.method_15433(x / 47.0 + 2.9, z / 47.0 - 6.6) * 24) * perBlock
			+ grain(x, z, 0x45434FL) * 3;
		double dz = (warpZ.method_15433(x / 1700.0 + 31.7, z / 1700.0 - 4.1) * 600
			+ warpZ.method_15433(x / 310.0 - 8.3, z / 310.0 + 17.2) * 140
			+ warpZ.method_15433(x / 47.0 + 2.9, z / 47.0 - 6.6) * 24) * perBlock
			+ grain(x, z, 0x45435AL) * 3;
		return grid.geographic(x + dx, z + dz);
	}

	/** True in tropical forest ecoregion biomes, and wherever no ecoregion is known. */
	private boolean tropicalForest(int x, int z) {
		int eco = ecoregion(x, z);
		// An unknown ecoregion counts as tropical forest.
		if (eco == 0) return true;
		// A nonzero eco comes only from a map that ecoregion found.
		int biome = Ecoregions.get().biome(eco);
		return biome == 1 || biome == 2 || biome == 14;
	}

	private boolean weathered(int x, int z, double t) {
		return t < 4 || cone(x, z);
	}

	/** True in the montane grassland ecoregion biome. */
	private boolean montaneGrassland(int x, int z) {
		int eco = ecoregion(x, z);
		return eco != 0 && Ecoregions.get().biome(eco) == 10;
	}

	/** Mild enough for mangroves: twice the mean temperature minus the warmest is at least 17. */
	private static boolean mangroveClimate(Local local) {
		// Example: mean 22 and warmest 27 give 17 and pass. Mean 20 and warmest 28 give 12 and
		// fail.
		return 2 * local.temperature() - local.warmest() >= 17;
	}

	/** True when the four axis points 3000 blocks away lie within eight metres of this point. */
	private boolean floodplain(int x, int z) {
		GlobalElevation dem = survey(11);
		double here = dem.metres(x, z);
		// Only even k are used, so just the four axis points are tested. The loop stops at the
		// first point more than 8 m off.
		for (int k = 0; k < 8; k += 2)
			if (Math.abs(dem.metres(x + RING_X[k] * 3000, z + RING_Z[k] * 3000) - here) > 8) return false;
		return true;
	}

	// biome surfaces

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
	/** Per-thread buffer for the needleleaf share and the evergreen share of the forest-type map. */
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

	private @Nullable Surface typed(Local local, double patch, int x, int z) {
		// Picks a forest surface from the forest-type map's needleleaf and evergreen shares, or null
		// where the map has no answer or the climate zone takes none.
		if (forestTypes == null) return null;
		GeoPoint p = frayed(x, z);
		double[] mix = forestMix.get();
		// mix holds the shares only until the next call on this thread.
		if (!forestTypes.at(p.latitude(), p.longitude(), mix)) return null;
		double needle = mix[0], evergreen = mix[1];
		double t = local.temperature();
		// woods stays strictly between 0 and 1, so a share of 0 makes no column conifer and a
		// share of 1 makes every column conifer.
		boolean conifer = woods(x, z, 4411214L) < needle;
		boolean evergreenBroadleaf = woods(x, z, 4544071L) < evergreen;
		// The spruce count comes from the needleleaf share. Below 0.15 there is none; otherwise it
		// is the share times 8, rounded and capped at 4. So 0.3 gives 2, and 0.5 or more gives 4.
		int spruce = needle < 0.15 ? 0 : (int) Math.min(4, Math.round(needle * 8));
		// Podzol on part of the ground under needle-bearing stands.
		class_2680 duff = patch > 0.3 ? PODZOL : GRASS;
		return switch (local.zone()) {
			// !(t >= 6) also holds for NaN, so an unknown temperature counts as cold here.
			case COLD_DESERT, COLD_STEPPE -> !conifer && !(t >= 6)
					? new Surface(birchForest, GRASS, DIRT, 45, spruce, 8, 200, 210, false)
					: null;
			case HOT_DESERT, TROPICAL_DRY, HOT_STEPPE, RAINFOREST -> conifer
					? new Surface(forest, GRASS, DIRT, 55, 10, 0, 220, 240, false)
					: (local.zone() == ClimateZone.RAINFOREST && !evergreenBroadleaf && tropicalForest(x, z))
							? new Surface(sparseJungle, GRASS, DIRT, 60, 0, 0,
									180, 200, true, Tree.JUNGLE)
							: (local.zone() == ClimateZone.TROPICAL_DRY && evergreenBroadleaf && evergreen > 0.6
									&& local.rain() > 1000 && tropicalForest(x, z))
									? new Surface(jungle, GRASS, DIRT, 80, 0, 0,
											160, 170, true, Tree.JUNGLE)
									: null;
			case MEDITERRANEAN -> conifer
					// Conifers only where it is warm; parched ground shows coarse dirt in patches.
					? (t < 12) ? null
						: new Surface(forest,
								parched(local) && patch > 0.3 ? COARSE_DIRT : GRASS, DIRT,
								55, 10, 0, 140, 170, false)
					// Broadleaf forest only where it is cooler.
					: (t < 12) ? new Surface(forest, GRASS, DIRT, 75, spruce, 0, 120, 150, false)
						: null;
			case SUBTROPICAL -> conifer
					? new Surface(forest, GRASS, DIRT, 65, 10, 0, 200, 220, false)
					: (!evergreenBroadleaf && evergreen < 0.4 && t > 20 && tropicalForest(x, z))
							? new Surface(sparseJungle, GRASS, DIRT, 55, 0, 0,
									200, 220, false, Tree.JUNGLE)
							: null;
			case CONTINENTAL -> conifer
					? new Surface(t < -2 ? snowyTaiga : taiga, duff, DIRT, 82, 9, 1, 110, 120, true)
					: (t > 7) ? groves(patch, x, z, local, new Surface(forest, GRASS, DIRT, 85, spruce, 2, 90, 130, false))
					: (!(patch > 0) && !(t < 3))
							? new Surface(forest, GRASS, DIRT, 82, spruce, 4, 90, 130, false)
							: new Surface(birchForest, GRASS, DIRT, 82, spruce, 8, 90, 130, false);
			case OCEANIC -> conifer
					// Very wet and not too cold: old-growth taiga.
					? (local.rain() > 1400 && t >= 4)
							? new Surface(oldTaiga, duff, DIRT, 80, 9, 0, 110, 120, true)
							: new Surface(taiga, duff, DIRT, 80, 9, 1, 110, 120, true)
					: groves(patch, x, z, local,
							new Surface(forest, GRASS, DIRT, 82, spruce, 2, 90, 130, true));
			case SUBPOLAR_OCEANIC ->
					conifer ? null : new Surface(birchForest, GRASS, DIRT, 70, spruce, 8, 110, 130, true);
			case SUBARCTIC ->
					(conifer || t < -10)
							? null
							: new Surface(birchForest, GRASS, DIRT, 75, spruce, 9, 110, 130, true);
			case TUNDRA, ICE -> null;
		};
	}

	/**
	 * A smooth value in 0..1 at a column, from domain-warped noise of two sizes plus a little
	 * per-column jitter. Compared against a share, it decides whether the column is of that kind;
	 * the salt keeps different kinds apart.
	 */
	private double woods(int x, int z, long salt) {
		// The low eight bits of the salt set the offset. 4411214 gives 78 * 0.37 = 28.86 and
		// 4544071 gives 71 * 0.37 = 26.27, so the conifer and evergreen tests read different parts
		// of the noise.
		double o = (salt & 0xFF) * 0.37;
		// Large-scale warp of the coordinates, so stand edges bend.
		double wx = x / 170.0 + 0.7 * patches.method_15433(x / 520.0 + o, z / 520.0 - 9.3);
		double wz = z / 170.0 + 0.7 * patches.method_15433(x / 520.0 - 4.1, z / 520.0 + o);
		double v = 0.8 * patches.method_15433(wx + o, wz - o)
				+ 0.25 * patches.method_15433(x / 19.0 - o, z / 19.0 + o)
				+ ((mix(x, salt, z) & 0x3FF) / 511.5 - 1) * 0.12;
		// A logistic squash into 0..1. A v of 0 gives 0.5, and a v of 0.5 gives about 0.89.
		return 1 / (1 + Math.exp(-v * 4.2));
	}

	@Override
	public void prepare(int x, int z) {
		// Double.MAX_VALUE leaves each reach at its own limit; prepareNear caps them at 3500.
		prepare(x, z, Double.MAX_VALUE, false);
	}

	@Override
	public void prepareFar(int x, int z) {
		prepare(x, z, Double.MAX_VALUE, true);
	}

	@Override
	public void prepareNear(int x, int z) {
		prepare(x, z, 3500, false);
	}

	/**
	 * Read once, when the class loads.
	 */
	private static final boolean PREPARE_LOG = Boolean.getBoolean("lordalix.earth.prepareLog");

	private void prepare(int x, int z, double most, boolean far) {
		// Collects one load per piece of Earth data around the position, runs them all in parallel
		// and waits; failures are counted and logged, generation fetches those pieces again later.
		List<Runnable> loads = new ArrayList<>();
		long began = System.nanoTime();
		// Synchronized because loads append from many threads at once. A null list leaves tasks
		// unwrapped and untimed.
		List<String> finished = PREPARE_LOG ? Collections.synchronizedList(new ArrayList<>()) : null;
		// With logging on, each task is wrapped to record its finish time since began and its own
		// duration.
		BiConsumer<String, Runnable> add = (name, task) -> loads.add(finished == null ? task : () -> {
			long start = System.nanoTime();
			task.run();
			finished.add(String.format(Locale.ROOT, "%5.2f s %s (%.2f s)",
					(System.nanoTime() - began) / 1e9, name, (System.nanoTime() - start) / 1e9));
		});
		AtomicInteger failed = new AtomicInteger();
		AtomicReference<String> first = new AtomicReference<>();
		BiConsumer<String, RuntimeException> missed = (piece, failure) -> {
			failed.incrementAndGet();
			// Only the first failure to arrive keeps its message; later ones only raise the count.
			first.compareAndSet(null, piece + ": " + failure.getMessage());
		};
		// Elevation zoom levels and how far out each one is fetched, keeping the widest reach per zoom.
		Map<Integer, Double> zooms = new TreeMap<>();
		for (int level = 1; level <= 6; level++) {
			// The reach doubles per level, from 550 blocks at level 1 to 17600 at level 6, each
			// capped by most. Levels that share a zoom keep the wider reach.
			zooms.merge(zoom(level), Math.min(most, 275.0 * (1 << level)), Math::max);
		}
		// These three entries ignore most, so even a near prepare fetches zooms 12 and 10 out to
		// 8800 blocks, and zoom(1) out to at least 2300.
		zooms.merge(zoom(1), 2300.0, Math::max);
		zooms.merge(12, 8800.0, Math::max);
		zooms.merge(10, 8800.0, Math::max);
		record Tile(int zoom, int x, int y) {}
		for (Map.Entry<Integer, Double> entry : zooms.entrySet()) {
			int zoom = entry.getKey();
			double reach = entry.getValue();
			int tilesAcross = 1 << zoom;
			// Dividing pixel coordinates by 256 gives tile indices. Floor keeps negative pixel
			// positions in negative tiles, which floorMod then wraps.
			int x0 = (int) Math.floor(grid.pixelX(x - reach, zoom) / 256),
				x1 = (int) Math.floor(grid.pixelX(x + reach, zoom) / 256),
				y0 = (int) Math.floor(grid.pixelY(z - reach, zoom) / 256),
				y1 = (int) Math.floor(grid.pixelY(z + reach, zoom) / 256);
			// Rows are clamped to the grid, not wrapped, so a square running past the top or
			// bottom edge asks for no tiles there.
			for (int ty = Math.max(0, y0); ty <= Math.min(tilesAcross - 1, y1); ty++) {
				for (int tx = x0; tx <= x1; tx++) {
					// Tiles wrap around the antimeridian.
					Tile tile = new Tile(zoom, Math.floorMod(tx, tilesAcross), ty);
					add.accept("elevation " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), () -> {
						try {
							// Called only to have the tile fetched; the returned value is not
							// used.
							ground.tile(tile.zoom(), tile.x(), tile.y());
						} catch (RuntimeException failure) {
							missed.accept("elevation tile " + tile.zoom() + "/" + tile.x() + "/" + tile.y(), failure);
						}
					});
				}
			}
		}
		if (climate != null) {
			// Climate reaches past the view by the dry reach; the far view asks a second, wider square.
			double dry = Strata.dryReach(grid.groundMetresPerBlock(z));
			// Near: one square of 3500 plus the dry reach, at most 24000. Far: a 24000 square and
			// a second of at least 24000, sized from Far.outer() and Far.width(8) plus the dry
			// reach. The squares are fetched one after the other within the same task.
			var reaches = !far ? new double[]{Math.min(24000, 3500 + dry)}
					: new double[]{24000, Math.max(24000, (Far.outer() + 1) * (double) Far.width(8) + dry)};
			add.accept("climate", () -> {
				try {
					for (double reach : reaches) {
						GeoPoint a = grid.geographic(x - reach, z + reach);
						GeoPoint b = grid.geographic(x + reach, z - reach);
						climate.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude());
					}
				} catch (RuntimeException failure) {
					missed.accept("climate", failure);
				}
			});
		}
		if (canopy != null) {
			double reach = Math.min(most, 3500);
			GeoPoint a = grid.geographic(x - reach, z + reach);
			GeoPoint b = grid.geographic(x + reach, z - reach);
			// Added straight to the list rather than through add, so canopy never appears in the
			// timing log.
			loads.add(() -> {
				try {
					canopy.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), 1);
				} catch (RuntimeException failure) {
					missed.accept("canopy height", failure);
				}
			});
		}
		if (rivers != null) {
			double reach = Math.min(most, 3500);
			GeoPoint a = grid.geographic(x - reach, z + reach);
			GeoPoint b = grid.geographic(x + reach, z - reach);
			add.accept("rivers", () -> {
				try {
					rivers.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude());
				} catch (RuntimeException failure) {
					missed.accept("rivers", failure);
				}
			});
		}
		if (imagery != null) {
			// Finer imagery near, coarser farther out: zoom 14 down to 11.
			double[] imageryReaches = {3500, 7000, 14000, 24000};
			for (int k = 0; k < imageryReaches.length; k++) {
				double reach = Math.min(most, imageryReaches[k]);
				// Zoom 14 at 3500 blocks down to zoom 11 at 24000. Each reach is capped by most,
				// so a near prepare fetches all four zooms at 3500.
				int zoom = 14 - k;
				add.accept("imagery " + zoom, () -> {
					try {
						imagery.prefetch(grid, x - reach, z - reach, x + reach, z + reach, zoom);
					} catch (RuntimeException failure) {
						missed.accept("imagery", failure);
					}
				});
			}
		}
		// Land cover at three overview levels, the coarsest always at its full reach, plus the
		// overview the sea lookup uses at this position's scale.
		if (cover != null) {
			double[] reaches = {3500, 7000, 48000};
			for (int level = 0; level < reaches.length; level++) {
				// The coarsest overview always reaches 48000 blocks, whatever most is.
				double reach = level == 2 ? reaches[level] : Math.min(most, reaches[level]);
				int overview = level;
				GeoPoint a = grid.geographic(x - reach, z + reach);
				GeoPoint b = grid.geographic(x + reach, z - reach);
				add.accept("land cover " + overview, () -> {
					try {
						cover.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), overview);
					} catch (RuntimeException failure) {
						missed.accept("land cover", failure);
					}
				});
			}
			// The overview rises by one for each doubling of the ground metres per block at this
			// z. The sea square is fixed at 24000 blocks regardless of most.
			int seaOverview = class_3532.method_15340(class_3532.method_15357(
					Math.log(256 * grid.groundMetresPerBlock(z) / 9.266256686127743) / Math.log(2)), 0, 6);
			GeoPoint a = grid.geographic(x - 24000, z + 24000);
			GeoPoint b = grid.geographic(x + 24000, z - 24000);
			add.accept("land cover sea", () -> {
				try {
					cover.prefetch(a.latitude(), a.longitude(), b.latitude(), b.longitude(), seaOverview);
				} catch (RuntimeException failure) {
					missed.accept("land cover", failure);
				}
			});
		}
		// Closing the executor waits for every task, so prepare returns only after all loads have
		// ended. Each load gets its own virtual thread.
		try (var pool = Executors.newVirtualThreadPerTaskExecutor()) {
			for (Runnable load : loads) pool.execute(() -> MemoryPressure.runHeavy(load));
		}
		if (finished != null) {
			List<String> last = new ArrayList<>(finished);
			// Each entry starts with the elapsed time padded to five characters, so reverse string
			// order lists the latest finishers first. " 3.10 s" sorts below "12.40 s" because a
			// space comes before a digit. The padding covers times up to 99.99 s.
			last.sort(Comparator.reverseOrder());
			LordaLixMod.LOGGER.info("Earth data fetched to {} blocks: {} pieces in {} s; last in: {}",
					(int) Math.min(most, 1e7), last.size(),
					String.format(Locale.ROOT, "%.2f", (System.nanoTime() - began) / 1e9),
					String.join("; ", last.subList(0, Math.min(14, last.size()))));
		}
		if (failed.get() > 0) {
			LordaLixMod.LOGGER.warn("Could not prefetch {} of {} pieces of Earth data; generation asks for them again (first: {})",
					failed.get(), loads.size(), first.get());
		}
	}
}

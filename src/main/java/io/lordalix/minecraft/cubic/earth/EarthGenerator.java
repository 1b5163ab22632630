package io.lordalix.minecraft.cubic.earth;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.BareEarth;
import io.lordalix.geography.globe.CanopySource;
import io.lordalix.geography.globe.ClimateSource;
import io.lordalix.geography.globe.CopernicusFill;
import io.lordalix.geography.globe.Dgm5Elevation;
import io.lordalix.geography.globe.GlobalElevation;
import io.lordalix.geography.globe.GsiElevation;
import io.lordalix.geography.globe.HrdemElevation;
import io.lordalix.geography.globe.IgnElevation;
import io.lordalix.geography.globe.ImagerySource;
import io.lordalix.geography.globe.MercatorGrid;
import io.lordalix.geography.globe.RemaElevation;
import io.lordalix.geography.globe.RiverMap;
import io.lordalix.geography.globe.TerrariumTileSource;
import io.lordalix.geography.globe.UsgsElevation;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.gen.Strata;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;
import io.lordalix.minecraft.cubic.gen.Towers;
import java.util.Locale;

import javax.annotation.Nullable;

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
	private static final class_2680 COARSE_DIRT = class_2246.field_10253.method_9564();
	private static final class_2680 SANDSTONE = class_2246.field_9979.method_9564();
	private static final class_2680 PACKED_ICE = class_2246.field_10225.method_9564();
	private static final class_2680 BLUE_ICE = class_2246.field_10384.method_9564();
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
	private static final class_2680 POOL = class_2246.field_10382.method_9564();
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
	private final MercatorGrid grid;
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
	@Nullable private final WorldCoverSource cover;
	@Nullable private final ClimateSource climate;
	@Nullable private final ImagerySource imagery;
	@Nullable private final ImageryGround imageryGround;
	@Nullable private final RiverMap rivers;
	private boolean surveyedRivers;
	@Nullable
	private CanopySource canopy;
	@Nullable
	private EarthMaps maps;
	private boolean realms;
	@Nullable
	private ForestTypes forestTypes;

	private final class_3541 relief;
	private final class_3541 crags;
	/** The wetness field, split into broad and local layers. */
	private final class_3541 wetBroad;
	private final class_3541 wetLocal;
	private final class_3541 warmth;
	private final class_3541 warpX;
	private final class_3541 warpZ;
	private final class_3541 patches;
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
	private final ThreadLocal<int[]> previewing = ThreadLocal.withInitial(() -> new int[1]);

	private static final double PREVIEW_SEA = 1.5;
	private static final double PREVIEW_AROUND = 12288;
	private static final double PREVIEW_SURVEY = 3072;

}

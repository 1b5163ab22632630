/*
 * Decides, once per world folder, which cubic generator and which Earth data layers that world
 * uses, records the choice in a properties file, and builds the generator from it on every later
 * open. open loads the file, or writes a default one first, then checks every pinned id against
 * the single value it accepts before wiring the matching sources into an EarthGenerator. pinEarth
 * and the private earth method write pins, and homeName reads one back. Data sources are static
 * singletons created lazily inside synchronized accessors, each caching under the game directory
 * and using the network unless lordalix.earth.offline is true.
 */
package io.lordalix.minecraft.cubic;

import io.lordalix.geography.globe.BareEarth;
import io.lordalix.geography.globe.CanopySource;
import io.lordalix.geography.globe.ClimateSource;
import io.lordalix.geography.globe.CopernicusFill;
import io.lordalix.geography.globe.CopernicusSource;
import io.lordalix.geography.globe.Dgm5Elevation;
import io.lordalix.geography.globe.Drainage;
import io.lordalix.geography.globe.ElevationLayer;
import io.lordalix.geography.globe.GsiElevation;
import io.lordalix.geography.globe.HrdemElevation;
import io.lordalix.geography.globe.IgnElevation;
import io.lordalix.geography.globe.ImagerySource;
import io.lordalix.geography.globe.RemaElevation;
import io.lordalix.geography.globe.RemaSource;
import io.lordalix.geography.globe.RiverMap;
import io.lordalix.geography.globe.SurfaceWaterSource;
import io.lordalix.geography.globe.TerrariumTileSource;
import io.lordalix.geography.globe.UsgsElevation;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.earth.EarthGenerator;
import io.lordalix.minecraft.cubic.earth.EarthSettings;
import io.lordalix.minecraft.cubic.gen.CubeGenerator;
import io.lordalix.minecraft.cubic.gen.HighlandsGenerator;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;
import io.lordalix.minecraft.cubic.gen.TerrainSlabs;
import io.lordalix.minecraft.platform.Loader;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.class_1959;
import net.minecraft.class_2378;

/// The cubic dimension's generator settings, pinned in the world folder's
/// `generator.properties` so later setting changes cannot alter an existing world, and the
/// shared data sources its generators read.
public final class CubicSettings {

    /**
     * Also the base of the temporary name that store writes before moving the file into place.
     */
    private static final String FILE = "generator.properties";
    /**
     * Elevation tile sources keyed by their full elevation pin string, so worlds pinned to
     * different layer lists get different sources; read and filled only inside the synchronized
     * tiles(String).
     */
    private static final Map<String, TerrariumTileSource> tiles = new HashMap<>();
    /**
     * Each lazily created source below stays null until its accessor first runs, and is then kept
     * for the rest of the process.
     */
    private static CopernicusSource copernicus;
    private static RemaElevation rema;
    private static HrdemElevation hrdem;
    private static IgnElevation ign;
    private static GsiElevation gsi;
    /**
     * One slot per UsgsElevation.Reading constant, indexed by ordinal, so each reading gets its
     * own source even though all of them share the 3dep-13-v1 cache folder.
     */
    private static final UsgsElevation[] usgs = new UsgsElevation[UsgsElevation.Reading.values().length];
    private static WorldCoverSource cover;
    private static CanopySource canopy;

    /// Pin id of the plant ranges data, written as `earth.plants`.
    public static final String PLANT_REALMS = "realms-v1";

    /**
     * Keyed by the pin that bareEarth resolves to: either a pin ending in the DGM5 survey or the
     * current baseline pin.
     */
    private static final Map<String, BareEarth> ground = new HashMap<>();
    private static ClimateSource climate;
    private static SurfaceWaterSource surfaceWater;
    private static RiverMap rivers;
    /**
     * Kept apart from rivers because it is built over its own elevation tiles and climate source
     * rather than the shared ones.
     */
    private static RiverMap riversAndStreams;
    private static ImagerySource imagery;

    /** Land cover level read when testing a point for snow and ice. */
    private static final int ICE_OVERVIEW = 3;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private CubicSettings() {
    }

    /// `uri` moved onto the data host named by the `lordalix.data.base` system property, as
    /// `<base>/<host><path>`; unchanged while the property is unset.
    public static URI hosted(URI uri) {
        String base = System.getProperty("lordalix.data.base");
        // Trailing slashes are stripped from the base first, so a base ending in "data//" still
        // yields a single slash before the host. Only the host and the raw path of uri are kept,
        // so percent-encoding survives, while scheme, port, query and fragment are dropped.
        return base == null ? uri : URI.create(base.replaceAll("/+$", "") + "/" + uri.getHost() + uri.getRawPath());
    }

    /// Opens the cubic dimension, pinning its generator the first time a world is used —
    /// `highlands-v1` if the folder already holds saved cubes, `earth-v1` with the
    /// default [EarthSettings] otherwise.
    public static CubeGenerator open(Path folder, long seed, class_2378<class_1959> biomes) {
        Path file = folder.resolve(FILE);
        Properties properties = new Properties();
        try {
            // An existing file always wins, so the settings fixed when the world was made are read
            // back unchanged, whatever the current defaults or system properties are.
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            } else {

                // A cubes directory with any entry in it but no pin file gets highlands-v1, so
                // cubes already on disk keep matching their generator; a missing or empty cubes
                // directory gets the Earth defaults with no home name.
                if (hasSavedCubes(folder.resolve("cubes"))) properties.setProperty("generator", "highlands-v1");
                else earth(properties, EarthSettings.defaults(), "");
                // Written at once, so the next open takes the file branch above and sees the same
                // choice.
                store(folder, properties);
            }
        } catch (IOException failure) {
            // Covers both reading an existing file and writing a new pin.
            throw new UncheckedIOException("Could not read or pin the cubic world's generator in " + file, failure);
        }
        // A missing generator key becomes "", which falls through to the default branch and fails.
        switch (properties.getProperty("generator", "")) {
            case "highlands-v1" -> {
                return new HighlandsGenerator(seed, biomes);
            }
            case "earth-v1" -> {
                // A missing projection fails here too, because null never equals the accepted id.
                if (!"web-mercator-v1".equals(properties.getProperty("earth.projection"))) {
                    throw new IllegalStateException("Unsupported Earth projection in " + file);
                }

                // Each coordinate must be present, or number throws; a value that is present but
                // malformed fails in Double.parseDouble.
                EarthSettings settings = new EarthSettings(
                        number(properties, "earth.latitude"),
                        number(properties, "earth.longitude"),
                        number(properties, "earth.metresPerBlock"));
                // Every optional layer below follows one rule: an absent key turns the layer off,
                // the one accepted id turns it on, and any other value stops the world from
                // opening instead of generating it differently.
                String coverId = properties.getProperty("earth.cover", "");
                if (!coverId.isEmpty() && !"esa-worldcover-v200".equals(coverId)) throw new IllegalStateException("Unsupported land cover '" + coverId + "' in " + file);

                String climateId = properties.getProperty("earth.climate", "");
                if (!climateId.isEmpty() && !"chelsa-v2.1-1981-2010".equals(climateId)) throw new IllegalStateException("Unsupported climate '" + climateId + "' in " + file);

                String imageryId = properties.getProperty("earth.imagery", "");
                if (!imageryId.isEmpty() && !"s2cloudless-2016-v1".equals(imageryId)) throw new IllegalStateException("Unsupported imagery '" + imageryId + "' in " + file);

                String riversId = properties.getProperty("earth.rivers", "");
                if (!riversId.isEmpty() && !"jrc-gsw-occurrence-v1.4-2021".equals(riversId)) throw new IllegalStateException("Unsupported rivers '" + riversId + "' in " + file);

                String streamsId = properties.getProperty("earth.streams", "");
                if (!streamsId.isEmpty() && !"elevation-streams-v1".equals(streamsId)) throw new IllegalStateException("Unsupported streams '" + streamsId + "' in " + file);

                String groundId = properties.getProperty("earth.ground", "");
                if (!groundId.isEmpty() && !"bare-earth-v1".equals(groundId)) throw new IllegalStateException("Unsupported ground '" + groundId + "' in " + file);

                // With no elevation key the plain terrarium-v1 pin is used; other values are
                // checked inside tiles(String), which throws on an unknown id.
                String elevationId = properties.getProperty("earth.elevation", "terrarium-v1");
                String cavesId = properties.getProperty("earth.caves", "");
                if (!cavesId.isEmpty() && !"vanilla-1.21".equals(cavesId)) throw new IllegalStateException("Unsupported caves '" + cavesId + "' in " + file);

                // Land cover gates the climate, imagery, rivers and ground arguments: with no
                // cover pin all four are passed as null even if pinned. Rivers use
                // riversAndStreams only when streams are pinned too, and ground is resolved from
                // the same elevation pin as the tiles.
                EarthGenerator earth = new EarthGenerator(seed, biomes, settings, tiles(elevationId),
                        coverId.isEmpty() ? null : cover(),
                        coverId.isEmpty() ? null : climate(),
                        coverId.isEmpty() || imageryId.isEmpty() ? null : imagery(),
                        coverId.isEmpty() || riversId.isEmpty() ? null
                                : streamsId.isEmpty() ? rivers() : riversAndStreams(),
                        coverId.isEmpty() || groundId.isEmpty() ? null : bareEarth(elevationId));
                // A world pinned without a caves id is switched to legacyCaves, so only pins
                // carrying vanilla-1.21 get the newer caves.
                if (cavesId.isEmpty()) earth.legacyCaves();
                String surveysId = properties.getProperty("earth.riverSurveys", "");
                if (!surveysId.isEmpty() && !"etak-rivers-v1".equals(surveysId))
                    throw new IllegalStateException("Unsupported river surveys '" + surveysId + "' in " + file);
                // The surveys id is validated first, so an unknown value throws before the
                // generator is changed.
                if (!surveysId.isEmpty()) earth.enableSurveyedRivers();
                String slabsId = properties.getProperty("earth.terrainSlabs", "");
                // Slabs are enabled only when the id is present and exactly the accepted one; any
                // other value throws.
                if (!slabsId.isEmpty()) {
                    if (!"countered-soil-steps-v1".equals(slabsId))
                        throw new IllegalStateException("Unsupported terrain slabs '" + slabsId + "' in " + file);
                    earth.enableTerrainSlabs();
                }
                String canopyId = properties.getProperty("earth.canopy", "");
                if (!canopyId.isEmpty() && !"meta-wri-chm-v2-p95".equals(canopyId))
                    throw new IllegalStateException("Unsupported canopy heights '" + canopyId + "' in " + file);
                String mapsId = properties.getProperty("earth.maps", "");
                if (!mapsId.isEmpty() && !"earth-maps-v1".equals(mapsId))
                    throw new IllegalStateException("Unsupported rock and soil maps '" + mapsId + "' in " + file);
                String plantsId = properties.getProperty("earth.plants", "");
                if (!plantsId.isEmpty() && !PLANT_REALMS.equals(plantsId))
                    throw new IllegalStateException("Unsupported plant ranges '" + plantsId + "' in " + file);
                // Canopy is passed only when both land cover and canopy are pinned; rock and soil
                // maps and plant ranges are passed as plain on-off flags.
                earth.data(coverId.isEmpty() || canopyId.isEmpty() ? null : canopy(), !mapsId.isEmpty(), !plantsId.isEmpty());
                String forestsId = properties.getProperty("earth.forests", "");
                if (!forestsId.isEmpty() && !"cgls-lc100-forest-type-2019-v1".equals(forestsId)) throw new IllegalStateException("Unsupported forest types '" + forestsId + "' in " + file);
                // Forest types follow the same absent-or-exact rule as the other layers and are
                // switched on last, after earth.data.
                if (!forestsId.isEmpty()) earth.enableForestTypes();
                return earth;
            }
            // Reached for a missing key or any id other than the two generators above.
            default -> throw new IllegalStateException("Unknown cubic generator '" + properties.getProperty("generator", "") + "' in " + file);
        }
    }

    /// Pins an Earth generator with the given home and name into this world, unless the
    /// world already has a generator file.
    public static void pinEarth(Path folder, EarthSettings earth, String name) {
        // Never overwrites an existing pin; once a file is written here, a later open reads it and
        // skips the highlands check even if cubes already exist.
        if (Files.isRegularFile(folder.resolve(FILE))) return;

        Properties properties = new Properties();
        earth(properties, earth, name);
        try {
            store(folder, properties);
        } catch (IOException failure) {
            // Only the write can fail here, since nothing is read first.
            throw new UncheckedIOException("Could not pin the Earth's home in " + folder, failure);
        }
    }

    /// The Earth generator's pinned home name, `""` when the folder has none or the file
    /// cannot be read.
    public static String homeName(Path folder) {
        // A missing file, an unreadable file and a file without the earth.homeName key all give
        // "".
        Path file = folder.resolve(FILE);
        if (!Files.isRegularFile(file)) return "";

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException failure) {
            return "";
        }
        return properties.getProperty("earth.homeName", "");
    }

    /**
     * Fills properties with a complete earth-v1 pin for settings and name; store writes it.
     * Projection and elevation come from the settings and elevation(), and the seven ids set next
     * are always included.
     */
    private static void earth(Properties properties, EarthSettings earth, String name) {
        properties.setProperty("generator", "earth-v1");
        properties.setProperty("earth.latitude", Double.toString(earth.latitude()));
        properties.setProperty("earth.longitude", Double.toString(earth.longitude()));
        properties.setProperty("earth.metresPerBlock", Double.toString(earth.metresPerBlock()));
        properties.setProperty("earth.projection", earth.projection());
        // Uses the full elevation pin including the DGM5 survey, so new worlds pin the survey
        // layer.
        properties.setProperty("earth.elevation", elevation());
        properties.setProperty("earth.cover", "esa-worldcover-v200");
        properties.setProperty("earth.climate", "chelsa-v2.1-1981-2010");
        properties.setProperty("earth.rivers", "jrc-gsw-occurrence-v1.4-2021");
        properties.setProperty("earth.streams", "elevation-streams-v1");
        properties.setProperty("earth.riverSurveys", "etak-rivers-v1");
        properties.setProperty("earth.ground", "bare-earth-v1");
        properties.setProperty("earth.caves", "vanilla-1.21");
        // The switches below are read only when a pin is written; afterwards only the file
        // decides. Canopy, maps, plants and forests are on unless their property is exactly
        // "false", including when it is unset.
        if (TerrainSlabs.enabledForNewWorld())
            properties.setProperty("earth.terrainSlabs", "countered-soil-steps-v1");
        if (!"false".equals(System.getProperty("lordalix.earth.canopy")))
            properties.setProperty("earth.canopy", "meta-wri-chm-v2-p95");
        if (!"false".equals(System.getProperty("lordalix.earth.maps")))
            properties.setProperty("earth.maps", "earth-maps-v1");
        if (!"false".equals(System.getProperty("lordalix.earth.realms")))
            properties.setProperty("earth.plants", PLANT_REALMS);
        if (!"false".equals(System.getProperty("lordalix.earth.forests")))
            properties.setProperty("earth.forests", "cgls-lc100-forest-type-2019-v1");
        // Imagery is the one layer that stays off unless asked for, through imageryEnabled.
        if (imageryEnabled()) properties.setProperty("earth.imagery", "s2cloudless-2016-v1");
        // An empty name writes no key, which homeName reads back as "".
        if (!name.isEmpty()) properties.setProperty("earth.homeName", name);
    }

    private static void store(Path folder, Properties properties) throws IOException {
        // Creates the world folder when pinning happens before the folder exists.
        Files.createDirectories(folder);
        Path temp = folder.resolve(FILE + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            properties.store(writer, "Cubic world generator, fixed when the world was made");
        }
        // The file is written to a temporary name and then moved over the real one, so a reader
        // sees either the old file or the complete new one, never a partly written file.
        Files.move(temp, folder.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static double number(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null) throw new IllegalStateException("Missing " + key + " in the cubic world's generator.properties");
        // Surrounding whitespace is trimmed before parsing, so "1.5 " reads as 1.5.
        return Double.parseDouble(value.trim());
    }

    private static boolean hasSavedCubes(Path cubes) throws IOException {
        // A missing cubes path, or one that is not a directory, counts as no saved cubes.
        if (!Files.isDirectory(cubes)) return false;
        try (Stream<Path> files = Files.list(cubes)) {
            // Any entry at all counts, a subdirectory included; only the first entry found is
            // read.
            return files.findAny().isPresent();
        }
    }

    /// The elevation pin for new worlds: [baselineElevation] plus the DGM5 Helgoland survey.
    public static String elevation() {
        // With no switch set to "false", this gives
        // terrarium-v1+glo30-fill-v2+hrdem-2m-v1+3dep-13-v3+rema-v2.0+ign-rgealti-v1+gsi-dem-v1+dgm5-helgoland-v1.
        return baselineElevation() + "+dgm5-helgoland-v1";
    }

    /// The elevation pin without the DGM5 survey: Terrarium tiles plus every layer not
    /// switched off by its `lordalix.earth.*` system property, in joining order.
    private static String baselineElevation() {
        // The order of the appends sets the order of the layers handed to the tile source, and the
        // resulting string is the cache key in both tiles and ground, so the same switches always
        // give the same key.
        String pin = "terrarium-v1";
        if (!"false".equals(System.getProperty("lordalix.earth.copernicus"))) pin += "+glo30-fill-v2";
        if (!"false".equals(System.getProperty("lordalix.earth.hrdem"))) pin += "+hrdem-2m-v1";
        // This id has no branch of its own in tiles(String); it is resolved there through
        // UsgsElevation.Reading.of.
        if (!"false".equals(System.getProperty("lordalix.earth.3dep"))) pin  += "+3dep-13-v3";
        if (!"false".equals(System.getProperty("lordalix.earth.rema"))) pin  += "+rema-v2.0";
        if (!"false".equals(System.getProperty("lordalix.earth.ign"))) pin  += "+ign-rgealti-v1";
        if (!"false".equals(System.getProperty("lordalix.earth.gsi"))) pin  += "+gsi-dem-v1";
        return pin;
    }

    /// The shared [tile source][TerrariumTileSource] over the [elevation] pin.
    public static synchronized TerrariumTileSource tiles() {
        // Calls the synchronized overload on the same lock, which Java allows as a reentrant call.
        return tiles(elevation());
    }

    /// The tile source for an elevation pin, built once per pin: the Terrarium base with
    /// each further `+`-joined id added as an [ElevationLayer].
    public static synchronized TerrariumTileSource tiles(String elevation) {
        TerrariumTileSource existing = tiles.get(elevation);
        // A second call with the same pin returns the same source, so every world and caller on
        // one pin shares its cache and decoded tiles.
        if (existing != null) return existing;

        // An empty pin splits to a single empty id and fails the check below, as does any pin that
        // does not start with terrarium-v1.
        String[] layers = elevation.split("\\+");
        if (!"terrarium-v1".equals(layers[0])) {
            throw new IllegalStateException("Unsupported elevation '" + elevation + "'");
        }
        List<ElevationLayer> fills = new ArrayList<>();
        // Filled in once the source exists, for the fill layers that read back from it.
        TerrariumTileSource[] base = new TerrariumTileSource[1];
        // Each further id becomes one layer, in pin order. An unknown id throws before anything is
        // stored, so a bad pin never leaves an entry in the map.
        for (int i = 1; i < layers.length; i++) {
            if ("glo30-fill-v1".equals(layers[i])) {
                // The v1 fill has no ice test; the v2 fill below adds one that is true where the
                // land cover, read at level ICE_OVERVIEW, has code 70.
                fills.add(new CopernicusFill(copernicus(), (zoom, x, y) -> base[0].cleaned(zoom, x, y), 512));
            } else if ("glo30-fill-v2".equals(layers[i])) {
                // The cover source is fetched once, outside the lambda, so each point test reads
                // the captured source instead of going back through cover().
                WorldCoverSource cover = cover();
                fills.add(new CopernicusFill(copernicus(), (zoom, x, y) -> base[0].cleaned(zoom, x, y),
                        (latitude, longitude) -> cover.code(latitude, longitude, ICE_OVERVIEW) == 70,
                        512));
            } else if (UsgsElevation.Reading.of(layers[i]) != null) {
                fills.add(usgs(UsgsElevation.Reading.of(layers[i])));
            } else if ("rema-v2.0".equals(layers[i])) {
                fills.add(rema());
            } else if ("hrdem-2m-v1".equals(layers[i])) {
                fills.add(hrdem());
            } else if ("ign-rgealti-v1".equals(layers[i])) {
                fills.add(ign());
            } else if ("gsi-dem-v1".equals(layers[i])) {
                fills.add(gsi());
            } else if ("dgm5-helgoland-v1".equals(layers[i])) {
                fills.add(new Dgm5Elevation());
            } else {
                throw new IllegalStateException("Unsupported elevation layer '" + layers[i] + "' in '" + elevation + "'");
            }
        }
        // Every elevation pin shares this one cache folder; the pins differ only in the layers
        // laid over the cached tiles.
        Path cache = cacheFolder().resolve("terrarium-v1".toLowerCase(Locale.ROOT));
        try {
            // Tiles are downloaded unless lordalix.earth.offline is true; the cache size comes
            // from tilesKept, and the transfer count is 16 or 48 depending on the
            // lordalix.earth.transfers property.
            TerrariumTileSource source = new TerrariumTileSource(hosted(TerrariumTileSource.AWS_TERRAIN_TILES), cache,
                    !Boolean.getBoolean("lordalix.earth.offline"), tilesKept(), transfers(16, 48),
                    Duration.ofSeconds(20), fills);
            tiles.put(elevation, source);
            // Set before returning, so the fill lambdas, which read cleaned tiles through base[0],
            // find this source once they run.
            base[0] = source;
            return source;
        } catch (IOException failure) {
            // Any failure to open the cache folder surfaces as an unchecked error, so callers of
            // this accessor need not handle IOException.
            throw new UncheckedIOException("Could not open the elevation tile cache at " + cache, failure);
        }
    }

    /// The shared Copernicus GLO-30 source the fill layers read.
    public static synchronized CopernicusSource copernicus() {
        // One instance serves both Copernicus fill versions and every elevation pin.
        if (copernicus == null) {
            Path cache = cacheFolder().resolve("copernicus-glo30-v1");
            try {
                copernicus = new CopernicusSource(hosted(CopernicusSource.AWS_COPERNICUS), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 12, transfers(8, 16), Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the Copernicus elevation cache at " + cache, failure);
            }
        }
        return copernicus;
    }

    /// The shared USGS 3DEP source for one reading, made once per reading.
    public static synchronized UsgsElevation usgs(UsgsElevation.Reading reading) {
        // Reading ordinal picks the slot, so two calls with the same reading return the same
        // source.
        int slot = reading.ordinal();
        if (usgs[slot] == null) {
            Path cache = cacheFolder().resolve("3dep-13-v1");
            try {
                usgs[slot] = new UsgsElevation(hosted(UsgsElevation.AWS_3DEP), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), blocksKept(), transfers(6, 24),
                        Duration.ofSeconds(30), reading);
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the 3DEP elevation cache at " + cache, failure);
            }
        }
        return usgs[slot];
    }

    /// `few` when the system property `lordalix.earth.transfers` is `few`, `loose`
    /// otherwise.
    static int transfers(int few, int loose) {
        // For example, transfers(16, 48) gives 16 with -Dlordalix.earth.transfers=few and 48 when
        // the property is unset or has any other value.
        return "few".equals(System.getProperty("lordalix.earth.transfers")) ? few : loose;
    }

    /// Decoded tiles the shared elevation source keeps: a sixteenth of the max heap at a
    /// quarter mebibyte each, clamped to 256..1024.
    static int tilesKept() {
        // With a 4 GiB max heap: 4294967296 / 16 / 262144 = 1024. With 2 GiB it is 512, and with
        // 512 MiB the 128 it gives is raised to 256.
        return Math.clamp(Runtime.getRuntime().maxMemory() / 16 / (256 * 1024), 256, 1024);
    }

    /// Decoded blocks each elevation block source keeps: a thirty-second of the max heap
    /// at a mebibyte each, clamped to 48..256.
    static int blocksKept() {
        // With a 4 GiB max heap: 4294967296 / 32 / 1048576 = 128. With 8 GiB it is 256, and with 1
        // GiB the 32 it gives is raised to 48.
        return Math.clamp(Runtime.getRuntime().maxMemory() / 32 / (1024 * 1024), 48, 256);
    }

    /// The shared REMA Antarctic elevation source.
    public static synchronized RemaElevation rema() {
        // The block source is wrapped in a RemaElevation, which is what the elevation layers
        // receive.
        if (rema == null) {
            Path cache = cacheFolder().resolve("rema-v2.0");
            try {
                rema = new RemaElevation(new RemaSource(hosted(RemaSource.AWS_REMA), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), blocksKept(), transfers(6, 24), Duration.ofSeconds(30)));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the REMA elevation cache at " + cache, failure);
            }
        }
        return rema;
    }

    /// The shared HRDEM Canadian elevation source.
    public static synchronized HrdemElevation hrdem() {
        if (hrdem == null) {
            Path cache = cacheFolder().resolve("hrdem-2m-v1");
            try {
                hrdem = new HrdemElevation(hosted(HrdemElevation.AWS_HRDEM), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), blocksKept(), transfers(6, 24), Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the HRDEM elevation cache at " + cache, failure);
            }
        }
        return hrdem;
    }

    /// The shared IGN RGE ALTI elevation source.
    public static synchronized IgnElevation ign() {
        if (ign == null) {
            Path cache = cacheFolder().resolve("ign-rgealti-v1");
            try {
                // Unlike the other block sources, its cache and transfer counts are fixed and
                // ignore blocksKept and lordalix.earth.transfers.
                ign = new IgnElevation(hosted(IgnElevation.IGN_WMS), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 64, 12, Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the IGN elevation cache at " + cache, failure);
            }
        }
        return ign;
    }

    /// The shared GSI elevation source.
    public static synchronized GsiElevation gsi() {
        if (gsi == null) {
            Path cache = cacheFolder().resolve("gsi-dem-v1");
            try {
                // Cache and transfer counts are fixed here as well, so the transfers property has
                // no effect on this source.
                gsi = new GsiElevation(hosted(GsiElevation.GSI_TILES), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 64, 16, Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the GSI elevation cache at " + cache, failure);
            }
        }
        return gsi;
    }

    private static Path cacheFolder() {
        // Every source caches under gameDir/lordalix/cache, each in its own subfolder named for
        // its pin id.
        return Loader.INSTANCE.gameDir().resolve("lordalix").resolve("cache");
    }

    /// The [BareEarth] for an elevation pin, shared per pin: a pin ending in the DGM5
    /// survey is kept, any other falls back to [baselineElevation]. The survey is split
    /// off the tiles and handed over as its own layer.
    private static synchronized BareEarth bareEarth(String elevation) {
        String dgm5 = "+dgm5-helgoland-v1";
        // A pin without the survey, such as plain terrarium-v1, resolves to the baseline built
        // from the current system properties, so several older pins can share one BareEarth.
        String base = elevation.endsWith(dgm5) ? elevation : baselineElevation();
        return ground.computeIfAbsent(base, pin -> {
            boolean surveyed = pin.endsWith(dgm5);
            // For a survey pin, the bare earth reads tiles without the DGM5 layer and receives the
            // survey as a separate Dgm5Elevation; the generator itself still uses tiles that
            // include it.
            String stripped = surveyed ? pin.substring(0, pin.length() - dgm5.length()) : pin;
            // tiles and cover are synchronized on the same class lock that this method already
            // holds, so calling them from inside computeIfAbsent does not block.
            return new BareEarth(tiles(stripped), cover(), cacheFolder().resolve("bare-earth-v1"),
                    surveyed ? new Dgm5Elevation() : null);
        });
    }

    /// The shared canopy height source.
    public static synchronized CanopySource canopy() {
        // Passed to the generator through earth.data only when both land cover and canopy are
        // pinned.
        if (canopy == null) {
            Path cache = cacheFolder().resolve("meta-wri-chm-v2-p95");
            try {
                canopy = new CanopySource(hosted(CanopySource.AWS_CANOPY), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 24, 4, Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the canopy height cache at " + cache, failure);
            }
        }
        return canopy;
    }

    /// The shared land cover source.
    public static synchronized WorldCoverSource cover() {
        // Shared by the generator, the v2 Copernicus ice test and every BareEarth.
        if (cover == null) {
            Path cache = cacheFolder().resolve("esa-worldcover-v200");
            try {
                cover = new WorldCoverSource(hosted(WorldCoverSource.AWS_WORLDCOVER), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 48, transfers(8, 24),
                        Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the land cover cache at " + cache, failure);
            }
        }
        return cover;
    }

    /// The river map over the shared surface water source alone.
    public static synchronized RiverMap rivers() {
        // Built over the shared surface water source, so it shares those downloads with
        // riversAndStreams.
        if (rivers == null) rivers = new RiverMap(surfaceWater(), 256);
        return rivers;
    }

    /// The river map over the surface water plus streams drained from elevation and
    /// precipitation, with its own elevation and climate sources.
    public static synchronized RiverMap riversAndStreams() {
        if (riversAndStreams == null) {
            Path caches = cacheFolder();
            boolean network = !Boolean.getBoolean("lordalix.earth.offline");
            try {
                Path tiles = caches.resolve("terrarium-v1");
                // A second tile source over the same terrarium-v1 cache folder as tiles(), but
                // with no fill layers and its own fixed cache size and transfer count, so stream
                // drainage reads the bare tiles.
                TerrariumTileSource tile = new TerrariumTileSource(hosted(TerrariumTileSource.AWS_TERRAIN_TILES), tiles,
                        network, 64, 16, Duration.ofSeconds(20));
                // A climate source separate from climate(), on the same cache folder, used here
                // only for precipitation.
                ClimateSource climate = new ClimateSource(hosted(ClimateSource.CHELSA),
                        caches.resolve("chelsa-v2.1-1981-2010"), network, 32, 8, Duration.ofSeconds(30));
                // Any IOException from building either source leaves riversAndStreams null, so a
                // later call tries again.
                riversAndStreams = new RiverMap(surfaceWater(), new Drainage(tile, climate::precipitation, 24), 256);
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the stream caches under " + caches, failure);
            }
        }
        return riversAndStreams;
    }

    private static synchronized SurfaceWaterSource surfaceWater() {
        // One surface water source serves both river maps.
        if (surfaceWater == null) {
            Path cache = cacheFolder().resolve("jrc-gsw-occurrence-v1.4-2021");
            try {
                surfaceWater = new SurfaceWaterSource(hosted(SurfaceWaterSource.JRC_GSW), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 96, 4, Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the surface water cache at " + cache, failure);
            }
        }
        return surfaceWater;
    }

    /**
     * The shared climate source handed to the generator when land cover is pinned; it keeps more
     * decoded data than the private one inside riversAndStreams.
     */
    public static synchronized ClimateSource climate() {
        if (climate == null) {
            Path cache = cacheFolder().resolve("chelsa-v2.1-1981-2010");
            try {
                climate = new ClimateSource(hosted(ClimateSource.CHELSA), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 320, 8, Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the climate cache at " + cache, failure);
            }
        }
        return climate;
    }

    /**
     * True only when the lordalix.earth.imagery property is "true", ignoring case. It decides
     * whether new pins include imagery.
     */
    public static boolean imageryEnabled() {
        // Opposite to the other layer switches: imagery is off unless the property is set, while
        // the others are on unless set to "false".
        return Boolean.getBoolean("lordalix.earth.imagery");
    }

    /// The shared satellite imagery source.
    public static synchronized ImagerySource imagery() {
        // Handed to the generator only when both land cover and imagery are pinned.
        if (imagery == null) {
            Path cache = cacheFolder().resolve("s2cloudless-2016-v1");
            try {
                imagery = new ImagerySource(hosted(ImagerySource.EOX_S2_CLOUDLESS_2016), cache,
                        !Boolean.getBoolean("lordalix.earth.offline"), 192, 6, Duration.ofSeconds(30));
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not open the imagery cache at " + cache, failure);
            }
        }
        return imagery;
    }
}

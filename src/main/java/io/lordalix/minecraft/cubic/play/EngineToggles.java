/*
 * Declares a fixed table of boolean engine toggles, split between a client and a common TOML
 * settings file, and copies saved choices into JVM system properties named lordalix.<property>.
 * preload reads each side's file through readBooleans, which flattens TOML tables into booleans
 * keyed by their path. apply then writes each value into the properties, removing values equal to
 * the default, and a summary is logged. Launch -D values are captured once, when the class
 * initializes, and apply never overwrites them. apply takes a startup flag that decides whether
 * restart-gated toggles may change, and warnLate turns the restart-gated toggles that apply
 * returns into one warning.
 */
package io.lordalix.minecraft.cubic.play;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import io.lordalix.minecraft.LordaLixMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Static-only holder for the toggle table and the preload state; the private constructor prevents
 * instances.
 */
public final class EngineToggles {
    /**
     * Each side names the file, resolved inside the config directory, that preload reads for that
     * side's toggles.
     */
    public enum Side {
        CLIENT("lordalix-client.toml"),
        COMMON("lordalix-common.toml");

        final String file;

        Side(String file) {
            this.file = file;
        }
    }

    /**
     * key is the TOML table name that holds the group's booleans; preload looks a toggle up under
     * the path of key and then the toggle's key().
     */
    public enum Group {
        FAR_TERRAIN("farTerrain", "Far terrain"),
        FLYING("flying", "Flying and horizon"),
        SKY("sky", "Clouds and sky"),
        NEARBY_BLOCKS("nearbyBlocks", "Nearby blocks"),
        COMPATIBILITY("compatibility", "Compatibility"),
        SPEEDUPS("speedups", "Speed-ups and comparisons"),
        DIAGNOSTICS("diagnostics", "Diagnostics"),
        WORLD_DATA("worldData", "Data for new worlds");

        public final String key;
        public final String label;

        Group(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    /**
     * RESTART toggles are changed by apply only when startup is true; NEW_WORLDS toggles are
     * written in either case.
     */
    public enum When {
        RESTART,
        NEW_WORLDS
    }

    public enum Trait {
        EXPERIMENTAL,
        SODIUM,
        DIAGNOSTIC
    }

    /**
     * defaultValue is what holds when the system property is absent, because apply removes any
     * property whose value equals the default.
     */
    public record Toggle(Side side, Group group, String property, boolean defaultValue,
                         When when, List<Trait> traits) {
        public String systemProperty() {
            // For example "far.smooth" is read from -Dlordalix.far.smooth.
            return "lordalix." + property;
        }

        /**
         * Camel-cases the dotted property: "far.queryCull.debug" splits into far, queryCull, debug
         * and becomes "farQueryCullDebug". Every segment after the first must be non-empty, since
         * its first character is upper-cased.
         */
        public String key() {
            String[] parts = property.split("\\.");
            StringBuilder key = new StringBuilder(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                key.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i], 1, parts[i].length());
            }
            return key.toString();
        }

        /**
         * Dots become underscores and the result is lower-cased, so "far.queryCull.debug" gives
         * "toggle_far_querycull_debug".
         */
        public String sodiumId() {
            return "toggle_" + property.replace('.', '_').toLowerCase(Locale.ROOT);
        }

        /**
         * Built from key(), so "far.smooth" gives "lordalix.configuration.farSmooth".
         */
        public String langKey() {
            return "lordalix.configuration." + key();
        }

        public boolean experimental() {
            return traits.contains(Trait.EXPERIMENTAL);
        }

        public boolean sodium() {
            return traits.contains(Trait.SODIUM);
        }

        public boolean diagnostic() {
            return traits.contains(Trait.DIAGNOSTIC);
        }
    }

    /**
     * on and off differ only in the default they set, and List.of turns the trait arguments into
     * an immutable list.
     */
    private static Toggle on(Side side, Group group, String property, When when, Trait... traits) {
        return new Toggle(side, group, property, true, when, List.of(traits));
    }

    private static Toggle off(Side side, Group group, String property, When when, Trait... traits) {
        return new Toggle(side, group, property, false, when, List.of(traits));
    }

    /**
     * Short aliases that keep each row of the table below on one line.
     */
    private static final When RESTART = When.RESTART;
    private static final When NEW_WORLDS = When.NEW_WORLDS;
    private static final Side CLIENT = Side.CLIENT;
    private static final Side COMMON = Side.COMMON;
    private static final Trait EXPERIMENTAL = Trait.EXPERIMENTAL;
    private static final Trait SODIUM = Trait.SODIUM;
    private static final Trait DIAGNOSTIC = Trait.DIAGNOSTIC;

    /**
     * The table's order is the order of() returns and the order of the preload summary. A toggle's
     * saved value is read from its group's table, so far.smooth is read from farTerrain.farSmooth
     * in lordalix-client.toml. Moving a row to another group changes where its saved value is
     * looked up.
     */
    public static final List<Toggle> ALL = List.of(
            off(CLIENT, Group.FAR_TERRAIN, "far.smooth", RESTART, EXPERIMENTAL, SODIUM),
            off(CLIENT, Group.FAR_TERRAIN, "far.blockTextures", RESTART, EXPERIMENTAL, SODIUM),
            on(CLIENT, Group.FAR_TERRAIN, "far.fade", RESTART, SODIUM),
            on(CLIENT, Group.FAR_TERRAIN, "far.zoom", RESTART, SODIUM),
            on(CLIENT, Group.FAR_TERRAIN, "far.nearGround", RESTART),
            off(CLIENT, Group.FLYING, "far.curvature", RESTART, EXPERIMENTAL, SODIUM),
            off(CLIENT, Group.FLYING, "far.atmosphere", RESTART, EXPERIMENTAL, SODIUM),
            on(CLIENT, Group.FLYING, "far.cruiseSmooth", RESTART),
            on(CLIENT, Group.SKY, "far.plainDepth", RESTART, SODIUM),
            on(CLIENT, Group.NEARBY_BLOCKS, "cubes.caveCull", RESTART, SODIUM),
            on(CLIENT, Group.NEARBY_BLOCKS, "cubes.caveLine", RESTART),
            off(CLIENT, Group.NEARBY_BLOCKS, "cubes.occlusion", RESTART, EXPERIMENTAL, SODIUM),
            on(CLIENT, Group.NEARBY_BLOCKS, "cubes.shadowCull", RESTART, SODIUM),
            on(CLIENT, Group.NEARBY_BLOCKS, "cubes.shadowCaves", RESTART, SODIUM),
            off(CLIENT, Group.NEARBY_BLOCKS, "cubes.skipInterior", RESTART, EXPERIMENTAL, SODIUM),
            off(CLIENT, Group.NEARBY_BLOCKS, "cubes.reuseSnapshots", RESTART, EXPERIMENTAL, SODIUM),
            on(CLIENT, Group.COMPATIBILITY, "far.lodDepth", RESTART, SODIUM),
            on(CLIENT, Group.COMPATIBILITY, "far.dhPacks", RESTART, SODIUM),
            on(CLIENT, Group.COMPATIBILITY, "far.hiddenCull", RESTART, SODIUM),
            off(CLIENT, Group.COMPATIBILITY, "far.twoPhase", RESTART, EXPERIMENTAL, SODIUM),
            off(CLIENT, Group.COMPATIBILITY, "far.queryCull", RESTART, EXPERIMENTAL, SODIUM),
            on(CLIENT, Group.COMPATIBILITY, "far.skipNear", RESTART),
            on(CLIENT, Group.COMPATIBILITY, "far.replayPrepass", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.firstMeshOrder", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.meshQueue", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.fastWater", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.trackBytes", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.cachePick", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.sharedWater", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.batchWater", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.batchStamps", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.linkColumns", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.reuseDraws", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.viewMargin", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.reuseWalk", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.quietMeshes", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.coarseWalks", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.sentInPlace", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.partialWalks", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.movePatches", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.maskChanges", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.reuseOrder", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.indexed", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.indexedAllocator", RESTART),
            off(CLIENT, Group.SPEEDUPS, "far.splitRanges", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.cacheCoverage", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.runMesher", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.recentLooks", RESTART),
            on(CLIENT, Group.SPEEDUPS, "far.cullTree", RESTART),
            on(CLIENT, Group.SPEEDUPS, "cubes.skipBuried", RESTART),
            on(CLIENT, Group.SPEEDUPS, "cubes.reusePose", RESTART),
            on(CLIENT, Group.SPEEDUPS, "cubes.occlusionFront", RESTART),
            on(CLIENT, Group.SPEEDUPS, "cubes.regions", RESTART),
            on(CLIENT, Group.SPEEDUPS, "cubic.lightmapRing", RESTART),
            off(CLIENT, Group.DIAGNOSTICS, "far.checkWalk", RESTART, DIAGNOSTIC),
            off(CLIENT, Group.DIAGNOSTICS, "far.checkMask", RESTART, DIAGNOSTIC),
            off(CLIENT, Group.DIAGNOSTICS, "cubes.checkMesh", RESTART, DIAGNOSTIC),
            off(CLIENT, Group.DIAGNOSTICS, "far.gpuTimers", RESTART, DIAGNOSTIC),
            off(CLIENT, Group.DIAGNOSTICS, "far.queryCull.debug", RESTART, DIAGNOSTIC),
            off(CLIENT, Group.DIAGNOSTICS, "cubic.perf", RESTART, DIAGNOSTIC),
            on(CLIENT, Group.DIAGNOSTICS, "perfLog", RESTART, DIAGNOSTIC),

            on(COMMON, Group.WORLD_DATA, "earth.canopy", NEW_WORLDS),
            on(COMMON, Group.WORLD_DATA, "earth.maps", NEW_WORLDS),
            on(COMMON, Group.WORLD_DATA, "earth.realms", NEW_WORLDS),
            on(COMMON, Group.WORLD_DATA, "earth.forests", NEW_WORLDS),
            on(COMMON, Group.FAR_TERRAIN, "far.previews", RESTART),
            off(COMMON, Group.FLYING, "cubic.flightSurface", RESTART, EXPERIMENTAL),
            on(COMMON, Group.NEARBY_BLOCKS, "view.order", RESTART),
            off(COMMON, Group.NEARBY_BLOCKS, "cubic.buried", RESTART),
            on(COMMON, Group.SPEEDUPS, "rivers.fastSample", RESTART),
            on(COMMON, Group.SPEEDUPS, "cogs.fastRead", RESTART),
            on(COMMON, Group.SPEEDUPS, "climate.rowChunks", RESTART),
            on(COMMON, Group.SPEEDUPS, "copernicus.fastWeight", RESTART),
            off(COMMON, Group.SPEEDUPS, "earth.everyLayer", RESTART),
            on(COMMON, Group.SPEEDUPS, "cubes.fastBlobs", RESTART),
            on(COMMON, Group.SPEEDUPS, "cubes.plainRandom", RESTART),
            on(COMMON, Group.SPEEDUPS, "cubes.fastLight", RESTART),
            on(COMMON, Group.SPEEDUPS, "far.fastReach", RESTART),
            on(COMMON, Group.SPEEDUPS, "far.fastDrowned", RESTART),
            on(COMMON, Group.SPEEDUPS, "far.giveWay", RESTART),
            on(COMMON, Group.SPEEDUPS, "far.surfacePackets", RESTART),
            off(COMMON, Group.DIAGNOSTICS, "earth.prepareLog", RESTART, DIAGNOSTIC),
            off(COMMON, Group.DIAGNOSTICS, "far.checkPackets", RESTART, DIAGNOSTIC),
            off(COMMON, Group.DIAGNOSTICS, "cubic.trace", RESTART, DIAGNOSTIC)
    );

    // The -Dlordalix.* values given at launch, captured once; they win over the settings files.
    private static final Map<String, String> COMMAND_LINE = commandLine(ALL, System.getProperties());

    // True when the last preload read every settings file without errors.
    private static boolean preloaded;

    private EngineToggles() {
    }

    /**
     * Returns the snapshot taken when the class initialized, not the live system properties.
     */
    static Map<String, String> commandLine() {
        return COMMAND_LINE;
    }

    /**
     * Only properties that match a toggle in the list are kept. For example,
     * -Dlordalix.far.smooth=true becomes "lordalix.far.smooth" -> "true", while other lordalix.*
     * names are ignored. Values are stored as raw text, not parsed.
     */
    static Map<String, String> commandLine(List<Toggle> toggles, Properties properties) {
        Map<String, String> given = new LinkedHashMap<>();
        for (Toggle toggle : toggles) {
            String value = properties.getProperty(toggle.systemProperty());
            if (value != null) {
                given.put(toggle.systemProperty(), value);
            }
        }
        // Map.copyOf makes the result immutable and drops the insertion order.
        return Map.copyOf(given);
    }

    public static List<Toggle> of(Side side) {
        // Filters ALL and keeps the table's order.
        return ALL.stream().filter(toggle -> toggle.side() == side).toList();
    }

    public static List<Toggle> of(Side side, Group group) {
        return ALL.stream().filter(toggle -> toggle.side() == side && toggle.group() == group).toList();
    }

    // Writes the saved settings into the properties the engine reads: values equal to the default are
    // removed, command-line values are left alone, and outside startup restart-gated toggles are skipped.
    // At startup the restart-gated toggles that change are returned; with keepEarly they are also kept
    // out of the properties. settings supplies the stored value for each toggle (null means the default).
    static List<Toggle> apply(Properties properties, Map<String, String> commandLine,
                              List<Toggle> toggles, Function<Toggle, Boolean> settings,
                              boolean startup, boolean keepEarly) {
        // Collects the restart-gated toggles whose property changes during a startup run.
        List<Toggle> late = new ArrayList<>();
        for (Toggle toggle : toggles) {
            String property = toggle.systemProperty();
            // A launcher flag or -D wins silently.
            if (commandLine.containsKey(property)) {
                continue;
            }
            // Outside startup, restart-gated toggles are not changed.
            if (!startup && toggle.when() == When.RESTART) {
                continue;
            }
            // A null setting means the file gave no value, so the toggle's default is used.
            Boolean setting = settings.apply(toggle);
            boolean value = setting != null ? setting : toggle.defaultValue();
            // wanted is null when the value equals the default, which means the property is
            // absent. For far.fade, whose default is true, a saved false gives "false" and a saved
            // true gives null.
            String wanted = value == toggle.defaultValue() ? null : Boolean.toString(value);
            // When the property already holds the wanted text, nothing changes and the toggle is
            // not reported as late.
            if (Objects.equals(properties.getProperty(property), wanted)) {
                continue;
            }
            // At startup a changed restart-gated toggle is reported back to the caller.
            if (startup && toggle.when() == When.RESTART) {
                late.add(toggle);
                // With keepEarly the property keeps its earlier value, so code that runs now still
                // sees what it saw at start.
                if (keepEarly) {
                    continue;
                }
            }
            if (wanted == null) {
                properties.remove(property);
            } else {
                properties.setProperty(property, wanted);
            }
        }
        return late;
    }

    // Reads the settings files into the system properties before the game's classes read them.
    public static void preload(Path configDir) {
        // Wires preload to the live system properties, the launch snapshot, and the mod logger's
        // info and warn levels.
        preload(configDir, System.getProperties(), COMMAND_LINE, LordaLixMod.LOGGER::info,
                LordaLixMod.LOGGER::warn);
    }

    static void preload(Path configDir, Properties properties, Map<String, String> commandLine,
                        Consumer<String> log) {
        // Sends summaries and warnings to the same consumer.
        preload(configDir, properties, commandLine, log, log);
    }

    /**
     * synchronized keeps two preloads from interleaving their property writes and their update of
     * preloaded.
     */
    static synchronized void preload(Path configDir, Properties properties,
                                     Map<String, String> commandLine, Consumer<String> log,
                                     Consumer<String> warn) {
        List<String> unreadable = new ArrayList<>();
        for (Side side : Side.values()) {
            // A missing file gives an empty map without a warning, so that side's toggles fall
            // back to their defaults.
            Map<List<String>, Boolean> file = readBooleans(configDir.resolve(side.file), unreadable);
            // startup is true and keepEarly is false here, so restart-gated toggles are written
            // too, and the list of late toggles is discarded.
            apply(properties, commandLine, of(side),
                    toggle -> file.get(List.of(toggle.group().key, toggle.key())), true, false);
        }
        // A missing file counts as read, because readBooleans records only failures.
        preloaded = unreadable.isEmpty();
        unreadable.forEach(warn);
        List<String> changed = new ArrayList<>();
        List<String> overridden = new ArrayList<>();
        // Runs after both sides are applied, so it reports the properties as they now stand.
        for (Toggle toggle : ALL) {
            String value = properties.getProperty(toggle.systemProperty());
            // Command-line entries are listed with the launch value, not with whatever the
            // properties hold.
            if (commandLine.containsKey(toggle.systemProperty())) {
                overridden.add(toggle.key() + "=" + commandLine.get(toggle.systemProperty()));
            } else if (value != null) {
                // Any property that is present is reported; since apply removes default values,
                // these are normally the non-default settings.
                changed.add(toggle.key() + "=" + value);
            }
        }
        // Produces a line such as "2 of N differ from the defaults (farSmooth=true,
        // cubesCaveLine=false)", where N is the size of ALL.
        log.accept("Earth Platform engine settings read before the game's classes load: "
                + changed.size() + " of " + ALL.size() + " differ from the defaults"
                + (changed.isEmpty() ? "" : " (" + String.join(", ", changed) + ")"));
        if (!overridden.isEmpty()) {
            log.accept("Earth Platform: command-line values win over the settings files for "
                    + String.join(", ", overridden));
        }
    }

    // Whether preload ran and read every settings file.
    static boolean preloaded() {
        return preloaded;
    }

    // Warns that the listed toggles take effect only after a restart.
    static void warnLate(List<Toggle> late, boolean preloaded, Consumer<String> warn) {
        // An empty list logs nothing.
        if (late.isEmpty()) {
            return;
        }
        List<String> names = late.stream().map(Toggle::key).toList();
        // When preload succeeded, the properties match what classes read at start, so the new
        // values wait for a restart. Otherwise a file may have been read only now, and the wording
        // tells the player to restart if the change seems to have no effect.
        warn.accept(preloaded
                ? "Earth Platform settings differ from what the game read at start ("
                        + String.join(", ", names) + "); they apply after a restart"
                : "Earth Platform settings were read late (" + String.join(", ", names)
                        + "); restart the game if they seem to do nothing");
    }

    // Reads every boolean in a TOML file, keyed by its path of table names. Any failure is recorded in
    // unreadable and an empty map is returned, so the defaults stand.
    static Map<List<String>, Boolean> readBooleans(Path file, List<String> unreadable) {
        Map<List<String>, Boolean> found = new HashMap<>();
        // A missing or non-regular path is not treated as a failure, and nothing is added to
        // unreadable.
        if (!Files.isRegularFile(file)) {
            return found;
        }
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            TomlReader.read(in, found);
            return found;
        } catch (IOException | RuntimeException | LinkageError failure) {
            // The message gives the file name, the failure's simple class name and its message
            // when there is one.
            unreadable.add("Earth Platform could not read " + file.getFileName()
                    + " before the game started (" + failure.getClass().getSimpleName()
                    + (failure.getMessage() == null ? "" : ": " + failure.getMessage())
                    + "); the defaults stand until the game loads it, and its engine settings may"
                    + " then apply only after a restart");
            // A fresh map is returned so that no entries from a partly completed read survive.
            return new HashMap<>();
        }
    }

    // Flattens a parsed TOML file into boolean values keyed by their table path.
    private static final class TomlReader {
        /**
         * Parses the whole reader into one config, then flattens it starting from an empty path at
         * the root.
         */
        static void read(BufferedReader in, Map<List<String>, Boolean> into) {
            flatten(List.of(), TomlFormat.instance().createParser().parse(in), into);
        }

        /**
         * For example, farSmooth = true inside [farTerrain] becomes the key [farTerrain,
         * farSmooth] -> true. Nested tables are walked recursively.
         */
        private static void flatten(List<String> path, UnmodifiableConfig config,
                                    Map<List<String>, Boolean> into) {
            for (Map.Entry<String, Object> entry : config.valueMap().entrySet()) {
                // Each entry gets its own copy of the path, so sibling keys and deeper tables
                // never share one list.
                List<String> at = new ArrayList<>(path);
                at.add(entry.getKey());
                if (entry.getValue() instanceof Boolean value) {
                    // List.copyOf gives an immutable key that compares by value, so the List.of
                    // lookups in preload find it.
                    into.put(List.copyOf(at), value);
                } else if (entry.getValue() instanceof UnmodifiableConfig table) {
                    flatten(at, table, into);
                }
            }
        }
    }
}

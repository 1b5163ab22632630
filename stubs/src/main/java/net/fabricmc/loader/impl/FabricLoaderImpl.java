// Stand-in for Fabric Loader (not served by any registry): the loader state a host fills in before calling entrypoints.
package net.fabricmc.loader.impl;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The one {@link FabricLoader}. A host sets the game folder and side, adds the mods it found
 * ({@link #addMod}) and their entrypoints ({@link #addEntrypoint}), then calls the entrypoints.
 * Names are already in the runtime namespace ({@code intermediary}), so mapping returns them as
 * given.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<EntrypointContainer<?>>> entrypoints = new LinkedHashMap<>();
    private volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private volatile EnvType environment = EnvType.CLIENT;
    private volatile boolean development;

    private FabricLoaderImpl() {
    }

    /** Host: the game's working folder. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /** Host: the side the game runs as; CLIENT unless set. */
    public void setEnvironmentType(EnvType environment) {
        this.environment = environment;
    }

    /** Host: whether this is a development run. */
    public void setDevelopmentEnvironment(boolean development) {
        this.development = development;
    }

    /** Host: records a present mod; returns its container. */
    public synchronized ModContainer addMod(String id, String version, String name) {
        ModContainer container = new Mod(new Metadata(id, () -> version, name));
        mods.put(id, container);
        return container;
    }

    /** Host: records an entrypoint object of mod {@code modId} under {@code key} ({@code main}, {@code client}...). */
    public synchronized void addEntrypoint(String key, String modId, Object entrypoint) {
        ModContainer provider = mods.get(modId);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown mod " + modId + "; add it first");
        }
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(new Entry<>(entrypoint, provider));
    }

    @Override
    public synchronized boolean isModLoaded(String id) {
        // Only mods the host added count, so ids such as minecraft, java or fabricloader are
        // absent unless added, while Fabric Loader always lists those built-in mods.
        return mods.containsKey(id);
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public synchronized Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(new ArrayList<>(mods.values()));
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (EntrypointContainer<T> container : getEntrypointContainers(key, type)) {
            result.add(container.getEntrypoint());
        }
        return result;
    }

    @Override
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> result = new ArrayList<>();
        for (EntrypointContainer<?> container : entrypoints.getOrDefault(key, List.of())) {
            Object entrypoint = container.getEntrypoint();
            if (type.isInstance(entrypoint)) {
                result.add(new Entry<>(type.cast(entrypoint), container.getProvider()));
            }
        }
        return result;
    }

    @Override
    public EnvType getEnvironmentType() {
        return environment;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // The path is only resolved and the folder is not created, unlike Fabric Loader, which
        // creates the config folder when it is missing.
        return gameDir.resolve("config");
    }

    @Override
    public MappingResolver getMappingResolver() {
        return IDENTITY;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return development;
    }

    /**
     * Every name comes back unchanged whatever namespace is asked for, while Fabric Loader maps
     * from the given namespace, such as named in a development run, to the runtime one.
     */
    private static final MappingResolver IDENTITY = new MappingResolver() {
        @Override
        public String getCurrentRuntimeNamespace() {
            return "intermediary";
        }

        @Override
        public String mapClassName(String namespace, String className) {
            return className;
        }

        @Override
        public String mapMethodName(String namespace, String owner, String name, String descriptor) {
            return name;
        }
    };

    private record Metadata(String getId, Version getVersion, String getName) implements ModMetadata {
    }

    private record Mod(ModMetadata getMetadata) implements ModContainer {
    }

    private record Entry<T>(T getEntrypoint, ModContainer getProvider) implements EntrypointContainer<T> {
    }
}
